/*
 * Renders a PrintDocumentAdapter into a file by driving its layout and write steps directly,
 * without the print framework. The file is opened only after onLayout finishes, and then every
 * page is written. The result reaches the CallbackPrint either as success with the file name or as
 * onFailure. A layout failure never opens a descriptor.
 */
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import com.jalneto.firstaudit.extensions.tempFile

/**
 * Lays out a PrintDocumentAdapter with printAttributes and writes all pages to tempFile(fileName);
 * success reports fileName.
 */
class PdfPrint(private val printAttributes: PrintAttributes) {

    fun print(printAdapter: PrintDocumentAdapter, fileName: String, callback: CallbackPrint) {
        printAdapter.onLayout(null, printAttributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
                // The file is created or truncated on each layout, so an earlier output under the
                // same name is overwritten.
                val descriptor = ParcelFileDescriptor.open(
                    tempFile(fileName),
                    ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE
                )
                printAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>?) {
                        descriptor.close()
                        callback.success(fileName)
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        descriptor.close()
                        callback.onFailure()
                    }
                })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                callback.onFailure()
            }
        }, null)
    }

    interface CallbackPrint {
        fun success(path: String)
        fun onFailure()
    }
}
