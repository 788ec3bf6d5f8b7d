/*
 * Receives the Dexter result for a ScanQRCodeAction. Once every requested permission is granted,
 * it asks the presenter's router to open the barcode scanner for the action's row.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType

class ScanQRCodePermissionListener (private val action: ScanQRCodeAction) : MultiplePermissionsListener {
    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
        // Continues the request without showing any rationale, so the system prompt appears
        // directly.
        token!!.continuePermissionRequest()
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // If any permission is denied, nothing happens and no message is shown.
        if (report!!.areAllPermissionsGranted()) {

            // Both row types pass their question id and data id, while any other row type starts
            // no scan.
            when(action.item) {
                is TextAnswerViewType ->
                    action.presenter.router.scanBarcode(action.item.questionID(), action.item.data().id, EditChecklistActivity.BARCODE_READER_REQUEST_CODE)
                is UtilitiesViewType ->
                    action.presenter.router.scanBarcode(action.item.questionID(), action.item.data().id, EditChecklistActivity.BARCODE_READER_REQUEST_CODE)
            }

        }
    }
}
