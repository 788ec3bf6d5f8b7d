/*
 * Scans a barcode with the camera and returns its first field to the calling activity. Each
 * onResume, and each permission callback, builds a fresh detector and camera source and attaches a
 * surface callback that starts the camera once the surface exists and camera permission is held,
 * or hands the check to PermissionsHelper otherwise. onPause releases the source and clears it, so
 * the next onResume must build it again. The detector's processor returns the first detected
 * barcode's text before the first ";" under "BarcodeResult", echoing questionId and answerId from
 * the launching intent, and finishes.
 */
package com.jalneto.firstaudit.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.utility.DelegatePermissionsGranted
import com.jalneto.firstaudit.utility.PermissionsHelper
import java.io.IOException

class BarcodeScannerActivity : AppCompatActivity(), DelegatePermissionsGranted {
    private var barcodeDetector: BarcodeDetector? = null
    /**
     * Null between onPause and the next setup, which is why surfaceDestroyed uses a safe call.
     */
    private var cameraSource: CameraSource? = null
    /**
     * Kept so the callback added by the previous setup can be removed before a new one is added.
     */
    private var surfaceCallback: SurfaceHolder.Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)
    }

    /**
     * Builds a new detector and camera source on each call, releasing a source built before and
     * not yet released (with its detector). Runs from onResume and again after permission is
     * granted.
     */
    private fun initialiseDetectorsAndSources() {
        cameraSource?.release()
        val detector =
            BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build()
        barcodeDetector = detector
        cameraSource =
            CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build()
        // The callback of the last setup is replaced, so one callback starts the camera.
        val surfaceHolder = findViewById<SurfaceView>(R.id.surfaceView)!!.holder
        surfaceCallback?.let { surfaceHolder.removeCallback(it) }
        surfaceCallback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    if (ActivityCompat.checkSelfPermission(
                            this@BarcodeScannerActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Starts on the holder of the same surface view that the callback was
                        // registered on.
                        cameraSource!!.start(findViewById<SurfaceView>(R.id.surfaceView)!!.holder)
                    }else {
                        // Without permission the camera is not started here; a later
                        // permissionsGranted call runs the setup again.
                        PermissionsHelper(this@BarcodeScannerActivity).isPermissionGranted(
                            this@BarcodeScannerActivity,
                            Manifest.permission.CAMERA
                        )
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The source may already be null after onPause, so stopping is skipped then.
                cameraSource?.stop()
            }
        }
        surfaceHolder.addCallback(surfaceCallback)
        // A surface that outlived a pause gets no new surfaceCreated, so with permission held the
        // camera starts here.
        if (surfaceHolder.surface?.isValid == true && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            surfaceCallback!!.surfaceCreated(surfaceHolder)
        barcodeDetector!!.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {

            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcode = detections.detectedItems
                // Most frames hold no barcode.
                if (barcode.size() == 0) return
                // Only the first detected barcode is used when several are in the frame.
                val barcodeValues = barcode.valueAt(0).rawValue
                // For "ABC123;x;y" data is "ABC123"; a value without ";" is used whole, and ";x"
                // gives an empty first field, which is ignored so scanning goes on.
                val values = barcodeValues.split(";")
                val data = values[0]
                if (data.isNotEmpty()) {
                    val intent = Intent()

                    // questionId and answerId are copied unchanged into the result only when the
                    // launching intent carries them.
                    val questionId = this@BarcodeScannerActivity.intent.getStringExtra("questionId")
                    if (questionId != null) {
                        intent.putExtra("questionId", questionId)
                    }
                    val answerId = this@BarcodeScannerActivity.intent.getStringExtra("answerId")
                    if (answerId != null) {
                        intent.putExtra("answerId", answerId)
                    }
                    intent.putExtra("BarcodeResult", data)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        })
    }

    override fun permissionsGranted(granted: Boolean) {
        // Setup runs whatever the granted value is; the surface callback checks permission again.
        initialiseDetectorsAndSources()
    }

    override fun onPause() {
        super.onPause()
        // The non-null assertion relies on onResume having built a source before every pause.
        cameraSource!!.release()
        cameraSource = null
    }

    override fun onResume() {
        super.onResume()
        initialiseDetectorsAndSources()
    }
}
