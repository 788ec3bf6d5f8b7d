// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_pdfpreview_view.
package kotlinx.android.synthetic.main.activity_pdfpreview_view

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.jalneto.firstaudit.R

/**
 * Looks the view up on every read, unlike the plugin's cache.
 */
val Activity.buttonBackPreview: Button get() = findViewById(R.id.buttonBackPreview)
val Activity.buttonSendCreatePDF: Button get() = findViewById(R.id.buttonSendCreatePDF)
val Activity.editTxtPreview: TextView get() = findViewById(R.id.editTxtPreview)
val Activity.PDFPreviewLayout: LinearLayout get() = findViewById(R.id.PDFPreviewLayout)
val Activity.webViewPdfReview: WebView get() = findViewById(R.id.webViewPdfReview)
