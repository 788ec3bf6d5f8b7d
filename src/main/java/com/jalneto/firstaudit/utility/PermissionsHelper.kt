/*
 * Runtime permission requests for one Activity. Both public entry points funnel into request,
 * which answers at once from ContextCompat when the permission is already held and otherwise asks
 * through Dexter. The result reaches the caller only through DelegatePermissionsGranted, so a
 * caller must treat the callback, not the return of the call, as the signal to go on.
 */
package com.jalneto.firstaudit.utility

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

/**
 * Asks for a permission and, once it is held, calls permissionsGranted: true after the camera
 * permission of permissionsPickImage, false after isPermissionGranted. A refusal calls nothing.
 */
class PermissionsHelper(private val activity: Activity) {

    /**
     * Asks for the camera permission alone; no storage permission is requested here.
     */
    fun permissionsPickImage(delegate: DelegatePermissionsGranted) {
        request(delegate, Manifest.permission.CAMERA, true)
    }

    /**
     * Despite the name this does not just check: a permission not yet held is requested through
     * the system dialog.
     */
    fun isPermissionGranted(delegate: DelegatePermissionsGranted, permission: String) {
        request(delegate, permission, false)
    }

    private fun request(delegate: DelegatePermissionsGranted, permission: String, value: Boolean) {
        // Already held: the delegate is called synchronously, inside this call, and no dialog
        // appears.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            delegate.permissionsGranted(value)
            return
        }
        // Asynchronous path: the delegate is called later from the Dexter listener, after this
        // method has returned.
        Dexter.withContext(activity)
            .withPermission(permission)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    delegate.permissionsGranted(value)
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {}

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    // Continuing the token lets the system dialog show again without any
                    // explanation step in between; a null token leaves the request hanging.
                    token?.continuePermissionRequest()
                }
            })
            .check()
    }
}
