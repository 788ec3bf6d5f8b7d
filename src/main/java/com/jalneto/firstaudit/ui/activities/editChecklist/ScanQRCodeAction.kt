/*
 * Serves as a (Boolean, String) callback that decides whether a row may start barcode scanning.
 * Editable rows trigger a Dexter request for storage and camera permissions, and
 * ScanQRCodePermissionListener handles its result. Locked rows show a notice naming the auditor
 * instead.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.Manifest
import android.util.Log
import com.karumi.dexter.Dexter
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

class ScanQRCodeAction(val presenter: EditChecklistPresenter, val item: ViewType<*>) : (Boolean, String) -> Unit {
    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "scanQRCode, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if(isEditable) {
            // onSameThread makes Dexter deliver the listener callbacks on the calling thread.
            Dexter.withContext(presenter.activity)
                    .withPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    )
                    .withListener(ScanQRCodePermissionListener(this))
                    .withErrorListener(ScanQRCodeErrorListener)
                    .onSameThread()
                    .check()
        } else {
            // The German notice text is passed directly as a string, not as a resource.
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
