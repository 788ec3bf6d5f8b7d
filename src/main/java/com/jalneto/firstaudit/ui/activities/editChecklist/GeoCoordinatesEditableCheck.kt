/*
 * Gate for capturing geo coordinates for a text-answer question. If the question is editable, the
 * GPS provider must be enabled; when it is off, the user is offered the system location settings.
 * Otherwise Dexter checks the fine location permission. Once the permission is granted, the
 * presenter starts a location request for the item. A rationale dialog passes its answer back to
 * Dexter through PermissionRationaleCallback, while a denial or a Dexter error is reported to the
 * user. A question that is not editable only produces a notice naming auditorName.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType

internal class GeoCoordinatesEditableCheck(private val presenter: EditChecklistPresenter, private val item: TextAnswerViewType): Function2<Boolean, String, Unit> {

    override fun invoke(isEditable: Boolean, auditorName: String) {
        Log.d("questionEditable", "getGeoCoordinates, questionId: ${item.questionID()}, isEditable: $isEditable, auditorName: $auditorName")
        if (isEditable) {
            val locationManager = presenter.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the GPS provider is checked. When it is off, this call ends after the settings
            // prompt without checking the permission, so the user has to trigger the action again
            // after enabling it.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialogUtility(presenter.activity).alertConfirmMessage(R.string.noticeLabel, messageResource = R.string.alert_permission_needed, callBack = object: AlertDialogUtility.AlertCallBack {
                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        if (confirm) {
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            presenter.activity.startActivity(intent)
                        }
                    }
                })
            } else {
                // onSameThread makes Dexter deliver the listener callbacks on the thread that
                // calls check(), which here is the caller's thread.
                Dexter
                        .withContext(presenter.activity)
                        .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .withListener(object : PermissionListener {
                            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                // permission is granted
                                presenter.createLocationRequest(item)
                            }

                            // A denial shows only an alert; no location request is made.
                            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                                presenter.alert(R.string.alert_permission_title, R.string.alert_permission_text)
                            }

                            // Dexter leaves the request pending on the token until the dialog's
                            // answer continues or cancels it.
                            override fun onPermissionRationaleShouldBeShown(
                                    permission: PermissionRequest,
                                    token: PermissionToken) {
                                // display dialog
                                AlertDialogUtility(presenter.activity).showMessage(R.string.alert_permission_title, R.string.alert_permission_text, callBack = PermissionRationaleCallback(token))
                            }
                        })
                        .withErrorListener { Toast.makeText(presenter.activity, "Error occurred! " + it, Toast.LENGTH_LONG).show() }
                        .onSameThread()
                        .check()
            }
        } else {
            presenter.alert(R.string.EditChecklist_alertTitle_notice, message = "die Frage ist nicht editable, edited von $auditorName")
        }
    }
}
