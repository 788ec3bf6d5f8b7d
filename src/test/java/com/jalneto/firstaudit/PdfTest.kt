/*
 * Tests the PDF report of a signed assignment: the preview opened by the detail's create button,
 * the HTML loaded into its WebView, and the mail that the send button hands to an e-mail app.
 * preview opens the detail, taps the button and waits until the WebView has received HTML. sent
 * taps the preview's button and takes the started intent once it has the expected action. mailApp
 * registers a compose activity so the app finds an e-mail app to send to, and the WebView runs
 * under the PrintingWebView shadow.
 */
package com.jalneto.firstaudit

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.preference.PreferenceManager
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.extensions.tempFile
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.PDFPreviewViewActivity
import com.vicpin.krealmextensions.createOrUpdate
import host.PrintingWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@Config(shadows = [PrintingWebView::class])
class PdfTest : FinalizeSteps() {
    /** An installed e-mail app, as the device would list it. */
    private fun mailApp(pkg: String) = ComponentName(pkg, "$pkg.Compose").also {
        // The compose activity answers SENDTO with a mailto scheme and SEND_MULTIPLE of any type,
        // both in the default category. The component is returned so a test can report it as the
        // chosen app.
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(it)
        pm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        pm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_SEND_MULTIPLE, "*/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    private fun preview(a: FAAssignment): PDFPreviewViewActivity {
        val detail = detail(a)
        detail.click(R.id.buttonSendCreatePDF)
        val preview = next(detail, PDFPreviewViewActivity::class.java)
        waitFor { html(preview) != null }
        return preview
    }

    /**
     * Null until the preview has loaded data into its WebView.
     */
    private fun html(p: PDFPreviewViewActivity) = shadowOf(p.findViewById<WebView>(R.id.webViewPdfReview)).lastLoadDataWithBaseURL?.data

    /**
     * The preview's send button has the same id as the detail's create button.
     */
    private fun sent(p: PDFPreviewViewActivity, action: String): Intent {
        p.click(R.id.buttonSendCreatePDF)
        waitFor { shadowOf(p).peekNextStartedActivity()?.action == action }
        return shadowOf(p).nextStartedActivity
    }

    @Test
    fun pdfFromTheFetchedTemplateIsMailedWithTheChecklistTerms() {
        next(login(), DashboardActivity::class.java)
        // Waits until the template has been fetched and stored after login, before the preview is
        // built from it.
        waitFor { (sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String).isNotEmpty() }
        val a = signed(newAssignment(10))
        mailApp("org.example.mail")
        val p = preview(a)
        val html = html(p)!!
        assertTrue(html, html.contains("Prüfbericht Filialbegehung Nord") && html.contains("Hamburg Altona"))
        assertTrue(html, html.contains(a.signature1!!) && html.contains(a.signature2!!) && html.contains("Frau Berg"))

        // With one mail app and no remembered choice, the app starts a chooser that wraps the
        // SEND_MULTIPLE mail.
        val mail = sent(p, Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertArrayEquals(arrayOf("altona@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("nord@example.org"), mail.getStringArrayExtra(Intent.EXTRA_CC))
        assertEquals("Prüfbericht Hamburg Altona vom 06.05.2024", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Hamburg Altona (Hamburg) vom 06.05.2024.\nMängel: -M-"))
        // The two streams are the PDF and the checklist terms. The PDF's name joins the station
        // name with underscores to the date, so Hamburg Altona on 06.05.2024 becomes
        // Hamburg_Altona_20240506.pdf.
        val (pdf, terms) = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(pdf.path!!.endsWith("/Hamburg_Altona_20240506.pdf"))
        assertTrue(tempFile("Hamburg_Altona_20240506.pdf").readText().startsWith("%PDF"))
        // The terms attachment must match the backend's stub file byte for byte when read back
        // through the content resolver.
        assertArrayEquals(File("stubs/backend/data/files/terms-checklist.pdf").readBytes(),
            app.contentResolver.openInputStream(terms)!!.use { it.readBytes() })
    }

    @Test
    fun pdfWithoutConfiguredNameOrSlugsIsNamedCreated() {
        login()
        val conf = sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") as String
        // Blanks pdf_name in the stored configuration, and the assignment's faSlugs are cleared
        // next, so the file takes the Erstellt_AM name with date and time 20240506_093000.
        MapperExtensions.setConfigurationData(conf.replace(Regex("\"pdf_name\":\"[^\"]*\""), "\"pdf_name\":\"\""))
        val a = signed(newAssignment(11)).apply { faSlugs.clear(); createOrUpdate() }
        mailApp("org.example.mail")
        val mail = sent(preview(a), Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!![0].path!!.endsWith("/Erstellt_AM_20240506_093000.pdf"))
    }

    @Test
    fun bundledTemplateAndMailAppChoiceRememberedUntilLongPress() {
        login()
        // With the sendDataKey setting off, the preview is checked for the heading of the bundled
        // template instead of a fetched one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.sendDataKey), false).commit()
        val p = preview(signed(newAssignment(11)))
        assertTrue(html(p)!!.contains("<h2>Hygiene-Kurzcheck - Hygiene</h2>"))

        p.click(R.id.buttonSendCreatePDF)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // No mail app is registered yet, so sending shows alertEmailError.
        assertEquals(app.getString(R.string.alertEmailError), shadowOf(lastDialog()).message)

        val chosen = mailApp("org.example.mail")
        mailApp("org.example.other")
        // With two mail apps, sending starts a chooser.
        val chooser = sent(p, Intent.ACTION_CHOOSER)
        // the chooser tells the app's pending intent which app was picked
        chooser.getParcelableExtra<IntentSender>(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)!!
            .sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen), null, null)
        // The app stores the chosen component in flattened form, and the next send goes straight
        // to that package as ACTION_SEND.
        waitFor { sharedPrefs.getValue(sharedPrefs.keyEmailPackageName, "") == chosen.flattenToString() }
        assertEquals("org.example.mail", sent(p, Intent.ACTION_SEND).`package`)

        // A long press on the send button is handled and clears the remembered mail app.
        assertTrue(p.findViewById<View>(R.id.buttonSendCreatePDF).performLongClick())
        assertEquals("", sharedPrefs.getValue(sharedPrefs.keyEmailPackageName, "x"))
    }
}
