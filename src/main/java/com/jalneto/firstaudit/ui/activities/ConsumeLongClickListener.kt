/*
 * Swallows long-press events by reporting every long click as handled.
 */
package com.jalneto.firstaudit.ui.activities

import android.view.View

internal object ConsumeLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View?) = true

}
