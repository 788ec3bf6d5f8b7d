/*
 * Renders a WebView's printable content into a PDF file. It builds A4, 600 dpi, margin-free print
 * attributes and asks the WebView for a print document adapter. It hands both to PdfPrint, then
 * passes PdfPrint's saved path or failure on to the caller's Callback.
 */
package android.print

import android.app.Activity
import android.webkit.WebView

import de.mcr.checklist.R

object PdfCreator {

    fun createWebPdfJob(activity: Activity, webView: WebView, fileName: String,
                        callback: Callback) {
        // The job name is the app name string followed by " Document", and the WebView adapter is
        // created under it.
        val jobName: String = "${activity.getString(R.string.app_name)} Document"

        val attributes: PrintAttributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        val print: PdfPrint = PdfPrint(attributes)

        // Generate a print document adapter for a webView
        val printAdapter: PrintDocumentAdapter =  webView.createPrintDocumentAdapter(jobName)

        // Print the adapter's content into the given file and forward the result
        print.print(printAdapter, fileName, object : PdfPrint.CallbackPrint {
            override fun success(path: String) {
                callback.success(path)
            }

            override fun onFailure() {
                callback.failure()
            }
        })
    }

    interface Callback {
        fun success(path: String)
        fun failure()
    }
}
