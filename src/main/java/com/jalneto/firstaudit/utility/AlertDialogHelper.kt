/*
 * Builds alert dialogs that cannot be cancelled and reports button presses through confirmOnClick,
 * which the class gets by handing DelegateAlertDialog on to the dialog object passed in. Each
 * dialog uses the configured logo as its icon when there is one. It passes back the caller's
 * onClickButton code with a yes/no flag and a string, which is the typed text, an empty string or
 * requiredID.
 */
package com.jalneto.firstaudit.utility

import android.content.Context
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.verticalLayout

class AlertDialogHelper(dialog: DelegateAlertDialog) : DelegateAlertDialog by dialog {

    fun configureBackendURLAlert(context: Context, message: Int, title: Int, hintMessage: String, onClickButton: Int) {
        context.alert {
            customView {
                configurationModules.drawableLogo?.apply { this@alert.icon = this }
                titleResource = title
                messageResource = message
                verticalLayout {
                    val input = editText { hint = hintMessage }

                    // The field is read only when the button is pressed, so the callback gets the
                    // current text; cancel closes the dialog without calling back.
                    positiveButton(R.string.login_alertSaveButton) { confirmOnClick(onClickButton, true, input.text.toString()) }
                    negativeButton(R.string.login_alertCancelButton) {  }
                    isCancelable = false
                }
            }
        }.show()
    }

    fun alertMessage(context: Context, message: String, title: String, onClickButton: Int = -1) {
        context.alert(message, title) {
            configurationModules.drawableLogo?.apply { this@alert.icon = this }

            // -1 is the default and means no callback, so a plain notice just closes.
            positiveButton(android.R.string.ok) { if (onClickButton != -1) confirmOnClick(onClickButton, true, "") }
            isCancelable = false
        }.show()
    }


    fun alertMessageConfirm(context: Context, message: String, title: String, onClickButton: Int, requiredID: String = "") {
        context.alert(message, title) {
            configurationModules.drawableLogo?.apply { this@alert.icon = this }

            positiveButton(android.R.string.yes) { confirmOnClick(onClickButton, true, requiredID) }
            // Both answers pass the same requiredID, so the callback tells them apart by the
            // boolean.
            negativeButton(android.R.string.no) { confirmOnClick(onClickButton, false, requiredID) }
            isCancelable = false
        }.show()
    }
}
