/*
 * Click handler for the send-all button. When online it starts SendAllTask in the background;
 * otherwise it shows a no-connection alert at once.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.utility.AlertDialogHelper
import org.jetbrains.anko.doAsync

/**
 * prefsDefault is passed on so SendAllTask can read the stored connection base for the upload
 * path.
 */
class SendAllClickListener(val activity: DashboardActivity, val prefsDefault: SharedPreferences): View.OnClickListener {

    override fun onClick(v: View?) {
        if (activity.isConnected())
            activity.doAsync(task = SendAllTask(this))
        else {
            /**
             *  Show alert with body 'No Connection' and
             *  assign 'true' to isEnabled property for Button 'Send All Selected Assignments'
             */
            activity.alertDialogHelper.alertMessage(
                    context = activity,
                    message = activity.string(R.string.assignmentDetail_alertBody_noConnection),
                    title = activity.string(R.string.assignmentDetail_alertTitle_notice))
            // With no send started, the button must become clickable again so the user can retry,
            // matching SendAllTask's empty-selection branch.
            val buttonSendAllSelectedAssignments = activity.findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments)
            buttonSendAllSelectedAssignments.isEnabled = true
        }
    }
}
