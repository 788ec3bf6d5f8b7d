/*
 * Shows modal alert dialogs built with AlertDialog.Builder, either a single-button message or a
 * two-button confirmation, and reports the pressed button through AlertCallBack. Both methods
 * build a non-cancelable dialog, take the text from a resource id or a plain string, add the
 * configured logo when one exists, store the result in dialog and display it with showFullScreen.
 */
package com.jalneto.firstaudit.helper

import android.app.AlertDialog
import android.content.Context
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.showFullScreen
import com.jalneto.firstaudit.extensions.string

class AlertDialogUtility (context: Context) : AlertDialog(context) {

    /**
     * Holds the dialog from the most recent call; each call replaces it.
     */
    var dialog: AlertDialog? = null


    interface AlertCallBack {
        /**
         * Receives true for the positive button and false for the negative one; showMessage only
         * ever sends true.
         */
        fun confirmAlertOnBottomClick(confirm: Boolean)
    }

    /**
     * A messageResource of -1 means no resource was given, so message is shown instead; callBack
     * may be null when the caller does not need the click.
     */
    fun showMessage(title: Int, messageResource: Int = -1, message: String = "", callBack: AlertCallBack? = null) {
        // Create the object of  AlertDialog Builder class
        val builder = AlertDialog.Builder(context).apply {
            // Non-cancelable, so back presses and outside taps don't close it; only a button does.
            setCancelable(false)

            setTitle(title)

            if (messageResource != -1)
                setMessage(messageResource)
            else
                setMessage(message)

            configurationModules.drawableLogo?.let {
                setIcon(it)
            }

            setPositiveButton("OK") { _, _ ->
                callBack?.confirmAlertOnBottomClick(true)
            }
        }

        //Create Alert using Builder
        dialog = builder.create()
        dialog?.showFullScreen()

    }
    /**
     * The button labels default to the yes and no string resources, read from context when the
     * call is made; callBack is required here because the answer matters.
     */
    fun alertConfirmMessage(title: Int, messageResource: Int = -1, message: String = "",
                            positiveButtonText : String = context.string(R.string.alertYesButtonLabel) ,
                            negativeButtonText : String = context.string(R.string.alertNoButtonLabel) , callBack: AlertCallBack) {
        // Create the object of  AlertDialog Builder class
        val builder = AlertDialog.Builder(context).apply {
            setCancelable(false)

            setTitle(title)

            if (messageResource != -1)
                setMessage(messageResource)
            else
                setMessage(message)

            configurationModules.drawableLogo?.let {
                setIcon(it)
            }
            setPositiveButton(positiveButtonText) { _, _ ->
                callBack.confirmAlertOnBottomClick(true)
            }

            setNegativeButton(negativeButtonText) { _, _ ->
                callBack.confirmAlertOnBottomClick(false)
            }

        }
        //Create Alert using Builder
        dialog = builder.create()


        dialog?.showFullScreen()

    }

}
