// Stands in for the device WebView's print renderer, which Robolectric lacks: lays out one page and writes a PDF.
package host

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.FileOutputStream

@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @Implementation
    protected fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, attrs: PrintAttributes?, cancel: CancellationSignal?, cb: LayoutResultCallback, extras: Bundle?) =
            cb.onLayoutFinished(PrintDocumentInfo.Builder(name).setPageCount(1).build(), true)

        override fun onWrite(pages: Array<out PageRange>?, fd: ParcelFileDescriptor, cancel: CancellationSignal?, cb: WriteResultCallback) {
            // Writes the same fixed bytes whatever the page content or requested ranges, where the
            // device renderer lays out and draws the page.
            FileOutputStream(fd.fileDescriptor).write("%PDF-1.4\n%%EOF\n".toByteArray())
            cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}
