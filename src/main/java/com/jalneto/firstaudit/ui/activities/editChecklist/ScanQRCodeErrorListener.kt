/*
 * Shows a short toast with the Dexter error when the permission request for QR scanning itself
 * fails.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.widget.Toast
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.jalneto.firstaudit.App

object ScanQRCodeErrorListener : PermissionRequestErrorListener {
    override fun onError(error: DexterError?) {
        Toast.makeText(App.instance!!.applicationContext, "Error occurred! $error", Toast.LENGTH_SHORT).show()
    }
}
