/*
 * Shows an AlertDialog filling the whole window, then restyles its window once shown so it draws
 * the system bar backgrounds.
 */
package com.jalneto.firstaudit.extensions

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

fun AlertDialog.showFullScreen() {
// make the dialog full screen
    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // The not-focusable flag is set before show() and cleared afterwards, so it is in effect only
    // while the window first appears.
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
    this.show()
    window?.apply {
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        // Assigning replaces any other visibility flags with low profile alone.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
    }
}
