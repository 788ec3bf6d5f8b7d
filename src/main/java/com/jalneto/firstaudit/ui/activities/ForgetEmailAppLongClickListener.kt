/*
 * Overwrites the stored email-app package name preference with an empty string on long press and
 * returns true, consuming the event.
 */
package com.jalneto.firstaudit.ui.activities

import android.view.View
import com.jalneto.firstaudit.sharedPrefs

internal object ForgetEmailAppLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        // forget the remembered email app
        sharedPrefs.putValue(sharedPrefs.keyEmailPackageName, "")
        return true
    }
}
