/*
 * Background job behind the send-all button. It builds the upload path, disables the button and
 * shows the loader on the UI thread, then resets the activity's send-tracking lists and hands each
 * eligible selected assignment to sendChecklistToBackend. UI work goes through activityUiThread
 * because invoke runs off the main thread under doAsync. When nothing is selected, or nothing
 * passes the checks, the button is re-enabled without sending.
 */
package com.jalneto.firstaudit.ui.activities

import androidx.appcompat.widget.AppCompatButton
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.SelectedAssignmentsManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.activityUiThread

class SendAllTask(val listener: SendAllClickListener): (AnkoAsyncContext<DashboardActivity>) -> Unit{

    override fun invoke(task: AnkoAsyncContext<DashboardActivity>) {
        val activity = listener.activity
        // **** Send All selected assignments ****
        val path: String
        // Build the backend path from the stored connection
        if (activity.newApi)
            // The connection preference is the base: with base B, newApi gives
            // B/web/v2/appconnect/parse and otherwise B/web/appconnect/parse. A missing preference
            // yields the empty string, so the path is then only the suffix.
            path = listener.prefsDefault.getString(activity.string(R.string.connection), "")!! + "/web/v2/appconnect/parse"
        else
            path = listener.prefsDefault.getString(activity.string(R.string.connection), "")!! + "/web/appconnect/parse"
        if (SelectedAssignmentsManager.selectedAssignments.isNotEmpty()) {
            // Disable button 'Send All Selected Assignments' and show loader
            task.activityUiThread(
                func = {
                    val buttonSendAllSelectedAssignments = listener.activity.findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments)
                    buttonSendAllSelectedAssignments.isEnabled = false
                    listener.activity.showLoadingScreen(message = listener.activity.string(R.string.login_label_loading),
                            color = configurationModules.colors.c2)
                })
            // Set allSendAssignments to empty
            activity.allSendAssignments.clear()
            // Set successSendAssignments and failedSendAssignments to empty
            activity.successSendAssignments.clear()
            // All three lists are cleared before the loop so results from an earlier send do not
            // mix with this batch.
            activity.failedSendAssignments.clear()
            for (mAssignment in SelectedAssignmentsManager.selectedAssignments) {
                // Only selected entries with state 1 are considered, and the full record is then
                // looked up by id in the activity's loaded assignments.
                if (mAssignment.state == 1) {
                    val mAssignmentToSend: FAAssignment? = activity.faAssignments?.find { it.id == mAssignment.id }
                    // An assignment is sent only if it is signed and its state is not
                    // "verschickt"; for example, a selected, signed one whose state already equals
                    // "verschickt" is skipped.
                    if (mAssignmentToSend != null && mAssignmentToSend.isSigned == true && mAssignmentToSend.state != "verschickt") {
                        val mAssignmentToSendBackend = AssignmentHelper.prepareAssignmentForBackend(mAssignmentToSend)
                        // A null from prepareAssignmentForBackend skips the assignment silently,
                        // so it never enters allSendAssignments.
                        if (mAssignmentToSendBackend != null) {
                            // add current assignment to allSendAssignments
                            activity.allSendAssignments.add(mAssignmentToSendBackend)
                            activity.sendChecklistToBackend(mAssignmentToSendBackend, path, activity.accessToken)
                        }
                    }
                }
            }
            // Nothing of the selection could be sent, so no reply will hide the loader: it ends here.
            if (activity.allSendAssignments.isEmpty()) {
                task.activityUiThread(
                    func = {
                        listener.activity.hideLoadingScreen()
                        listener.activity.findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments).isEnabled = true
                    })
            }
        } else {
            task.activityUiThread(
                func = {
                    val buttonSendAllSelectedAssignments = listener.activity.findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments)
                    /**
                     *  Assign 'true' to isEnabled property for Button 'Send All Selected Assignments'
                     */
                    buttonSendAllSelectedAssignments.isEnabled = true
                })
        }
    }
}
