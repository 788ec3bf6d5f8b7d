/*
 * Robolectric tests of the audit editor's answer types, built on the EditorTest helpers. A test
 * starts the app, opens the editor and taps a view inside the row labelled with a question's text.
 * Child activities (the text expander and the barcode scanner) are then built from the editor's
 * recorded intent, and their result is handed back with receiveResult. Location fixes and scans
 * come from the FusedLocationHost and BarcodeEngineHost shadows. The asserts compare the stored
 * answer (answer, q) with what the row shows (text, view, texts), and alerts are checked through
 * message and dialog.
 */
package com.jalneto.firstaudit

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.text.InputType
import android.provider.Settings
import android.util.SparseArray
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.ui.activities.BarcodeScannerActivity
import com.jalneto.firstaudit.ui.activities.ExpandTextActivity
import com.sun.net.httpserver.HttpServer
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.query
import host.BarcodeEngineHost
import host.FusedLocationHost
import kotlinx.android.synthetic.main.activity_edit_text_expanded.backButton
import kotlinx.android.synthetic.main.activity_edit_text_expanded.editTextExpandEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Both shadows expose hooks the tests call directly: FusedLocationHost.fix and callback, and
 * BarcodeEngineHost.processor and detect.
 */
@Config(shadows = [FusedLocationHost::class, BarcodeEngineHost::class])
class AnswerTypesTest : EditorTest() {
    /**
     * The text shown in the row's answer view, checked next to the stored answer so both the
     * database and the screen are covered.
     */
    fun text(text: String) = (view(text, R.id.answerTextView) as TextView).text.toString()

    /** Opens the ExpandTextActivity the editor asked for, types [typed], goes back and hands the result to the editor. */
    fun expandAndType(typed: String) {
        // nextStartedActivityForResult takes the request off Robolectric's queue, so each call to
        // expandAndType consumes exactly one editor request.
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(ExpandTextActivity::class.java.name, request.intent.component!!.className)
        // Building from the request's own intent passes the editor's extras, such as the input
        // type, to the expander.
        val expand = Robolectric.buildActivity(ExpandTextActivity::class.java, request.intent).setup().get()
        expand.editTextExpandEditText.setText(typed)
        expand.backButton.performClick()
        // Back must end with RESULT_OK; that is how the expander returns its text rather than
        // cancelling.
        assertEquals(Activity.RESULT_OK, shadowOf(expand).resultCode)
        // Passing the request intent lets Robolectric match it to its request code, so the
        // editor's onActivityResult sees the right request.
        shadowOf(editor).receiveResult(request.intent, shadowOf(expand).resultCode, shadowOf(expand).resultIntent)
        waitFor { true }
    }

    /** Sets the snackbar's wheel (or date) as the user scrolls it, then taps its finish button. */
    fun pick(index: Int = 0, date: String? = null) {
        // Throws if no snackbar is open, so pick must come right after a tap that opens the wheel
        // or the date picker.
        val bar = editor.presenter.questionSnackBar!!.view
        // The index counts from 0, so pick(2) selects the third entry. A date string must match
        // dd.MM.yyyy HH:mm, or parse throws.
        if (date == null) bar.findViewById<NumberPicker>(R.id.snackBarNumberPicker).value = index
        else bar.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign).setDefaultDate(SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).parse(date)!!)
        // The finish button commits whatever the wheel or the date picker holds at that moment.
        bar.findViewById<View>(R.id.buttonQuestionFinish).performClick()
        waitFor { true }
    }

    @Test
    fun job20ExpandedEditorSavesAnswerAndCommentary() {
        start()
        open()
        // The same ExpandTextActivity serves the answer and the commentary; only the tapped view
        // decides which field gets the text.
        click("Bemerkung der Filialleitung", R.id.answerTextView)
        expandAndType("Kasse 2 defekt")
        assertEquals("Kasse 2 defekt", answer("Bemerkung der Filialleitung"))
        assertEquals("Kasse 2 defekt", text("Bemerkung der Filialleitung"))

        click("Bemerkung der Filialleitung", R.id.commentaryUtilityButtonLayout)
        expandAndType("Techniker informiert")
        assertEquals("Techniker informiert", q("Bemerkung der Filialleitung").commentary)
        // Saving a commentary makes the row's commentary marker visible.
        assertEquals(View.VISIBLE, view("Bemerkung der Filialleitung", R.id.commentaryStatusView).visibility)
    }

    @Test
    fun job20NumberAnswerTakesDecimals() {
        start()
        open()
        click("Eingangsbereich sauber?", R.id.jaCheckBox)
        click("Temperatur Kühlraum (°C)", R.id.answerTextView)
        // peek leaves the request queued: this first expander only checks the input type and is
        // finished unused, and expandAndType then consumes the same request.
        val request = shadowOf(editor).peekNextStartedActivityForResult()
        val expand = Robolectric.buildActivity(ExpandTextActivity::class.java, request.intent).setup().get()
        // Number with the decimal flag, so 6.5 can be typed and reaches the row unchanged.
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, expand.editTextExpandEditText.inputType)
        expand.finish()
        expandAndType("6.5")
        assertEquals("6.5", text("Temperatur Kühlraum (°C)"))
    }

    @Test
    fun job20UniqueIdOpensNoEditor() {
        start()
        open()
        click("Unique-ID", R.id.answerTextView)
        // A null result means the tap on this row recorded no activity start at all.
        assertNull(shadowOf(editor).nextStartedActivityForResult)
    }

    @Test
    fun job21ScannedCodeBecomesTheAnswerAndCanBeCleared() {
        start()
        // Granted before the editor opens, so the tap goes straight to the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open()
        click("Geräte-QR-Code scannen", R.id.answerTextView)
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, request.intent.component!!.className)
        // Pins the request code the editor uses for scans, which receiveResult has to match.
        assertEquals(11, request.requestCode)
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, request.intent).setup().get()
        // most frames hold no code
        @Suppress("UNCHECKED_CAST")
        (BarcodeEngineHost.processor as Detector.Processor<Barcode>).receiveDetections(Detector.Detections(SparseArray(), Frame.Metadata(), true))
        // An empty batch of detections leaves the scanner open; only a frame that holds a code
        // ends it.
        assertFalse(scanner.isFinishing)
        // The scanned text holds two parts around a semicolon, and the asserts below show that
        // only the part before it (GER-4711) is stored and shown.
        BarcodeEngineHost.detect("GER-4711;Kühlraum")
        shadowOf(editor).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        waitFor { true }
        assertEquals("GER-4711", answer("Geräte-QR-Code scannen"))
        assertEquals("GER-4711", text("Geräte-QR-Code scannen"))

        click("Geräte-QR-Code scannen", R.id.expandButton)
        // On a row that already has a scanned answer, the expand button offers to delete the
        // answer; confirming stores an empty string.
        assertEquals(app.getString(R.string.deleteAnswerAlertMessage), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals("", answer("Geräte-QR-Code scannen"))
    }

    @Test
    fun job22LocationFixBecomesTheAnswer() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open()
        // This row is absent until the location question has an answer, and it appears once the
        // fix is stored.
        assertFalse("Letzte Wartung" in texts())
        click("Standort des Geräts", R.id.answerTextView)
        // A fix of 53.55 and 9.99 is stored as latitude and longitude joined by one space.
        FusedLocationHost.fix(53.55, 9.99)
        waitFor { true }
        assertEquals("53.55 9.99", answer("Standort des Geräts"))
        // The callback is removed after the first fix, so a location question takes a single
        // update.
        assertNull(FusedLocationHost.callback)
        assertTrue("Letzte Wartung" in texts())
    }

    @Test
    fun job22LeavingTheEditorBeforeAFixEndsTheRequest() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open()
        click("Standort des Geräts", R.id.answerTextView)
        assertNotNull(FusedLocationHost.callback)
        // Tearing down the editor screen before any fix must unregister the callback, or it would
        // outlive the editor.
        editorScreen.pause().stop().destroy()
        assertNull(FusedLocationHost.callback)
    }

    @Test
    fun job22GpsOffLeadsToLocationSettings() {
        start()
        open()
        val lm = app.getSystemService(LocationManager::class.java)
        // With GPS off the tap shows the permission alert instead of asking for a fix; confirming
        // starts the location-settings screen, recorded on the application, not the editor.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click("Standort des Geräts", R.id.expandButton)
        assertEquals(app.getString(R.string.alert_permission_needed), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun job23DropdownBasicDropdownAndDatetime() {
        start()
        open()
        click("Verantwortliche Person", R.id.answerTextView)
        // Third wheel entry of the person list; the row shows the same text that is stored.
        pick(2)
        assertEquals("Herr Jansen", answer("Verantwortliche Person"))
        assertEquals("Herr Jansen", text("Verantwortliche Person"))

        click("Reinigungsintervall", R.id.answerTextView)
        pick(2)
        // This dropdown stores the picked text followed by one 0/1 entry per further answer slot;
        // picking index 2 gives wöchentlich, 0, 1, 0.
        assertEquals(listOf("wöchentlich", "0", "1", "0"), q("Reinigungsintervall").faAnswers.map { it.answer })

        // The location answer is written straight to the database so the date row exists, and the
        // editor is then reopened without expanding.
        q("Standort des Geräts").apply { faAnswers[0]!!.answer = "53.55 9.99" }.createOrUpdate()
        open(expand = false)
        click("Letzte Wartung", R.id.answerTextView)
        pick(date = "30.06.2024 14:05")
        // The picked date and time are stored in the same dd.MM.yyyy HH:mm form that was entered.
        assertEquals("30.06.2024 14:05", answer("Letzte Wartung"))
    }

    @Test
    fun job24RevisorAndEndDateForADeficiency() {
        start()
        open()
        click("Eingangsbereich sauber?", R.id.jaCheckBox)
        // The revisor fields exist only after the ja box is ticked.
        click("Eingangsbereich sauber?", R.id.textViewRevisorName)
        // Wheel index 1 resolves to the user rev2.
        pick(1)
        click("Eingangsbereich sauber?", R.id.textViewRevisorEndDatum)
        pick(date = "30.06.2024 00:00")
        val first = q("Eingangsbereich sauber?").faAnswers[0]!!
        assertEquals("rev2", first.revisor!!.username)
        // The end date is compared by day alone; the row also shows it without a time.
        assertEquals("30.06.2024", SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(first.revisorEndDate!!))
        assertEquals("30.06.2024", (view("Eingangsbereich sauber?", R.id.textViewRevisorEndDatum) as TextView).text.toString())

        // Switching to the no box clears the stored revisor and removes the revisor views from the
        // row.
        click("Eingangsbereich sauber?", R.id.noCheckBox)
        assertNull(q("Eingangsbereich sauber?").faAnswers[0]!!.revisor)
        assertTrue(views("Eingangsbereich sauber?", R.id.textViewRevisorName).isEmpty())
    }

    @Test
    fun job25AddAndDeleteWalkThroughQuestions() {
        start()
        open()
        // The last adapter row holds the walk-through button; a tap adds two questions flagged
        // isNewAdded, qrcode then textbox.
        rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.buttonBegehungsFragen).performClick()
        waitFor { true }
        val added = FAQuestion().query { equalTo("isNewAdded", true) }
        assertEquals(listOf("qrcode", "textbox"), added.map { it.type })
        // The added textbox is found by the name of its first answer, which is also its row label.
        val label = added[1].faAnswers[0]!!.name
        assertTrue(label in texts())
        // Deleting the textbox after confirmation leaves the added qrcode question in place.
        click(label, R.id.deleteUtilityButton)
        assertEquals(app.getString(R.string.deleteQuestionAlertMessage), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertFalse(label in texts())
        assertEquals(listOf("qrcode"), FAQuestion().query { equalTo("isNewAdded", true) }.map { it.type })
    }

    @Test
    fun job26InfoBoxIsDownloadedAndShown() {
        start()
        open()
        click("Eingangsbereich sauber?", R.id.infoUtilityButton)
        // The info box is downloaded before it is shown, so the test waits until some activity
        // start has been recorded.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        val file = File(q("Eingangsbereich sauber?").infoBox)
        // infoBox now holds a local path, and the first four bytes being %PDF show a PDF was
        // saved, not an error page.
        assertTrue(file.exists() && file.readBytes().take(4) == "%PDF".toByteArray().toList())
    }

    @Test
    fun job26InfoBoxMovedToHttpsIsFetchedFromItsNewPlace() {
        start()
        // Port 0 lets the system pick a free port; this server answers every path with 301 to the
        // backend's HTTPS port, keeping the path.
        val moved = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        moved.createContext("/") { x ->
            x.responseHeaders.set("Location", "https://127.0.0.1:${backend.httpsPort()}${x.requestURI}")
            x.sendResponseHeaders(301, -1)
            x.close()
        }
        moved.start()
        // Points defaultCert at the localbackendxcx raw certificate before App.setDefaultCert
        // runs; the finally block puts -1 back and runs it again so later tests start from the
        // same setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultCert", R.raw.localbackendxcx.toString()).commit()
        App.setDefaultCert()
        try {
            q("Eingangsbereich sauber?").apply {
                // The URL now targets the redirecting server. infoBox is set to the URL as well,
                // so after the tap its holding a PDF file shows the download followed the redirect
                // from HTTP to HTTPS.
                infoBoxUrl = infoBoxUrl.replace("127.0.0.1:${backend.port()}", "127.0.0.1:${moved.address.port}")
                infoBox = infoBoxUrl
            }.createOrUpdate()
            open()
            click("Eingangsbereich sauber?", R.id.infoUtilityButton)
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
            assertTrue(File(q("Eingangsbereich sauber?").infoBox).readBytes().take(4) == "%PDF".toByteArray().toList())
        } finally {
            // Delay 0 closes the server at once.
            moved.stop(0)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultCert", "-1").commit()
            App.setDefaultCert()
        }
    }

    @Test
    fun job26StoredInfoBoxOpensOfflineAndMissingOneNeedsConnection() {
        start()
        open()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Empty network capabilities make the device look offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        click("Eingangsbereich sauber?", R.id.infoUtilityButton)
        assertEquals(app.getString(R.string.assignmentDetail_alertBody_noConnection), message())
        // The first question's info box is only reported as needing a connection; nothing is
        // started.
        assertNull(shadowOf(app).nextStartedActivity)
        click("Eingangsbereich sauber?", R.id.jaCheckBox)
        click("Temperatur Kühlraum (°C)", R.id.infoUtilityButton)
        // The temperature question's info box opens with the device still offline.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }
}
