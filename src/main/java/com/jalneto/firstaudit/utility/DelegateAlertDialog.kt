/*
 * Dialog result callback: a button code, a confirm flag and entered text.
 */
package com.jalneto.firstaudit.utility

interface DelegateAlertDialog {
    fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String)
}
