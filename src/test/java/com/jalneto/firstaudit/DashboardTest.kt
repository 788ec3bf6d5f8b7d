package com.jalneto.firstaudit

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.jalneto.firstaudit.dpModel.FAChecklist
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FASlug
import com.jalneto.firstaudit.ui.activities.BarcodeScannerActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import java.io.File
import java.time.Duration
import java.util.Date
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.queryAll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import com.jalneto.firstaudit.dpModel.FACheckoutData
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.ui.activities.DataSetChildrenViewActivity
import com.jalneto.firstaudit.ui.activities.StationViewActivity

/** Shared steps of the dashboard tests: screens started as the app starts them, rows clicked as the user does. */
abstract class ScreenTest : JobTest() {
    /** The device creates the app's manifest providers at start; Robolectric creates them only on first lookup. */
    @Before
    fun providers() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.jalneto.firstaudit.com.squareup.picasso")
    }

    /** Logs in and takes the dashboard start off the started-activity list. */
    fun loggedIn() { shadowOf(login()).nextStartedActivity }

    fun dashboard(): DashboardActivity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    /** Starts the activity that [from] asked for, with its intent. */
    fun next(from: Activity): Activity {
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    fun rows(a: Activity, list: Int): List<View> {
        waitFor { true }
        val rv = a.findViewById<RecyclerView>(list)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
    }

    fun texts(a: Activity, list: Int, text: Int) = rows(a, list).map { it.findViewById<TextView>(text).text.toString() }

    fun row(a: Activity, list: Int, text: Int, shown: String) = rows(a, list).first { it.findViewById<TextView>(text).text.contains(shown) }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogText(): String = shadowOf(dialog()).message.toString()

    fun stored(id: String) = FAAssignment().queryFirst { equalTo("id", id) }
}

class DashboardTest : ScreenTest() {
    @Test
    fun job7_listsAssignmentsByTabAndCachesPdfTemplate() {
        loggedIn()
        newAssignment(10, 0)
        newAssignment(10, 1).apply { state = "inbearbeitung"; createOrUpdate() }
        newAssignment(11, 0).apply { state = "verschickt"; createOrUpdate() }
        val d = dashboard()
        waitFor { (sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String).contains("<html") }
        assertEquals(3, rows(d, R.id.assignmentList).size)
        d.findViewById<View>(R.id.radioButtonNewAssignment).performClick()
        assertEquals(listOf("Hamburg Altona | Hamburg | Große Bergstraße 1 | Frau Weber"), texts(d, R.id.assignmentList, R.id.editTxtDescription))
        d.findViewById<View>(R.id.radioButtonEditAssignment).performClick()
        assertEquals(listOf("Filialbegehung Nord: Filialcheck"), texts(d, R.id.assignmentList, R.id.editTxtName))
        d.findViewById<View>(R.id.radioButtonSentAssignment).performClick()
        assertEquals(listOf("Hygiene-Kurzcheck: Hygiene"), texts(d, R.id.assignmentList, R.id.editTxtName))
    }

    fun offline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    fun status(entry: Int) = FACheckoutData().queryFirst { equalTo("tourDataId", 5); equalTo("checklistId", 7); equalTo("entryOrder", entry) }!!

    fun userAssignments() = FAUser().queryFirst { equalTo("username", "auditor1") }!!.faAssignment.toList()

    @Test
    fun job8_createsAssignmentFromStationAfterLiveStatusAndCheckout() {
        loggedIn()
        val dc = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        dc.get().findViewById<View>(R.id.buttonCreateAssignment).performClick()
        val tours = next(dc.get())
        assertEquals(listOf("Gemeinsame Objektprüfung", "Filialen Nord"), texts(tours, R.id.DataSetViewList, R.id.editTextDataSetView))
        row(tours, R.id.DataSetViewList, R.id.editTextDataSetView, "Filialen Nord").performClick()
        val checklists = next(tours)
        assertEquals(listOf("Filialcheck", "Hygiene"), texts(checklists, R.id.DataSetList, R.id.editTextDataSetView))
        row(checklists, R.id.DataSetList, R.id.editTextDataSetView, "Filialcheck").performClick()
        waitFor { shadowOf(checklists).peekNextStartedActivity() != null }
        assertEquals("auditor2", status(1).checkoutUsername)
        val stations = next(checklists)
        row(stations, R.id.StationViewList, R.id.editTextStationView, "Hamburg Altona | Hamburg").performClick()
        waitFor { shadowOf(stations).peekNextStartedActivity() != null }
        assertEquals(DashboardActivity::class.java.name, shadowOf(stations).nextStartedActivity.component!!.className)
        assertEquals(listOf("Hamburg Altona"), userAssignments().map { it.faSlugs.first()!!.name })
        dc.pause().stop().restart().start().resume()
        assertEquals(listOf("Filialbegehung Nord: Filialcheck"), texts(dc.get(), R.id.assignmentList, R.id.editTxtName))
        // the backend now holds the station for this user: the next live status says so
        row(checklists, R.id.DataSetList, R.id.editTextDataSetView, "Filialcheck").performClick()
        waitFor { shadowOf(checklists).peekNextStartedActivity() != null }
        assertEquals("1" to "auditor1", status(0).let { it.checkoutStatus to it.checkoutUsername })
    }

    @Test
    fun job8_stationHeldByOtherIsTakenOverOnlyAfterConfirm() {
        loggedIn()
        val intent = Intent(app, StationViewActivity::class.java).putExtra("POSITION", 0).putExtra("NAME_ASSIGNMENT", "Filialcheck")
        val stations = Robolectric.buildActivity(StationViewActivity::class.java, intent).setup().get()
        row(stations, R.id.StationViewList, R.id.editTextStationView, "Kiel Zentrum").performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(dialogText().contains("auditor2"))
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(0, userAssignments().size)
        row(stations, R.id.StationViewList, R.id.editTextStationView, "Kiel Zentrum").performClick()
        waitFor { dialog().isShowing }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { userAssignments().isNotEmpty() }
        assertEquals("Kiel Zentrum", userAssignments()[0].faSlugs.first()!!.name)
    }

    @Test
    fun job8_offlineAsksBeforeStationsAndCreatesWithoutCheckout() {
        loggedIn()
        offline()
        val intent = Intent(app, DataSetChildrenViewActivity::class.java).putExtra("PARENT_ID", 12).putExtra("NAME_ASSIGNMENT", "Filialen Nord")
        val checklists = Robolectric.buildActivity(DataSetChildrenViewActivity::class.java, intent).setup().get()
        row(checklists, R.id.DataSetList, R.id.editTextDataSetView, "Hygiene").performClick()
        assertEquals(app.getString(R.string.dataset_alertBody_no_internet), dialogText())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val stations = next(checklists)
        row(stations, R.id.StationViewList, R.id.editTextStationView, "Kiel Zentrum").performClick()
        assertEquals(listOf("Hygiene"), userAssignments().map { it.faChecklist!!.name })
    }

    @Test
    fun job9_scannedCodeCreatesAnAssignmentPerMatchingRow() {
        loggedIn()
        val d = dashboard()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        d.findViewById<View>(R.id.buttonBarcode).performClick()
        val scan = shadowOf(d).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(d).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("BarcodeResult", "kiel zentrum"))
        assertEquals(listOf("Filialbegehung Nord: Filialcheck", "Hygiene-Kurzcheck: Hygiene"), texts(d, R.id.assignmentList, R.id.editTxtName).sorted())
        shadowOf(d).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("BarcodeResult", "4711"))
        assertEquals(app.getString(R.string.assignment_alertBody_codeNotFound), dialogText())
        assertEquals(2, userAssignments().size)
    }

    fun swipeLeft(a: Activity, shown: String) {
        val row = row(a, R.id.assignmentList, R.id.editTxtName, shown)
        val rv = a.findViewById<RecyclerView>(R.id.assignmentList)
        val y = row.top + row.height / 2f
        var t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t.also { t += 20 }, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 1000f)
        for (x in 950 downTo 50 step 150) touch(MotionEvent.ACTION_MOVE, x.toFloat())
        touch(MotionEvent.ACTION_UP, 50f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun job10_swipeDeletesTheAssignmentTreeAfterConfirm() {
        loggedIn()
        val keep = newAssignment(11, 0)
        val gone = newAssignment(10, 0)
        val folder = File(app.filesDir, "assignmentFiles/${gone.id}").apply { mkdirs() }
        val d = dashboard()
        swipeLeft(d, "Filialcheck")
        assertEquals("${app.getString(R.string.assignment_alertBody_remove)}: Filialbegehung Nord?", dialogText())
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(2, rows(d, R.id.assignmentList).size)
        swipeLeft(d, "Filialcheck")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { stored(gone.id) == null && rows(d, R.id.assignmentList).size == 1 }
        assertNull(FAQuestion().queryFirst { equalTo("questionID", gone.faChecklist!!.faQuestions[0]!!.questionID) })
        assertNull(FASlug().queryFirst { equalTo("slugId", gone.faSlugs[0]!!.slugId) })
        assertFalse(folder.exists())
        assertEquals(listOf(keep.id), userAssignments().map { it.id })
    }

    @Test
    fun job10_deleteAllMarksTheRowsOfTheShownTabDeleted() {
        loggedIn()
        val edited = newAssignment(10, 1).apply { state = "inbearbeitung"; createOrUpdate() }
        val fresh = newAssignment(10, 0)
        val d = dashboard()
        d.findViewById<View>(R.id.radioButtonNewAssignment).performClick()
        d.findViewById<View>(R.id.buttonDeleteAll).performClick()
        assertEquals(app.getString(R.string.alertRemoveAllAssignment), dialogText())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true to false, stored(fresh.id)!!.isDeleted to stored(edited.id)!!.isDeleted)
        assertEquals(listOf("Kiel Zentrum"), texts(d, R.id.assignmentList, R.id.editTxtDescription).map { it.substringBefore(" |") })
    }

    fun signed(row: Int) = newAssignment(10, row).apply { isSigned = true; dayOfService = Date(); createOrUpdate() }

    @Test
    fun job11_sendsTheSelectedSignedAssignments() {
        loggedIn()
        val picked = signed(0)
        val other = signed(1)
        newAssignment(10, 2)
        val d = dashboard()
        row(d, R.id.assignmentList, R.id.editTxtDescription, "Hamburg Altona").performLongClick()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).visibility)
        row(d, R.id.assignmentList, R.id.editTxtDescription, "Hamburg Altona").findViewById<View>(R.id.imageButtonSelectAssignment).performClick()
        d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).performClick()
        waitFor { stored(picked.id)!!.state == "verschickt" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("unbearbeitet", stored(other.id)!!.state)
        assertEquals(View.GONE, d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).visibility)
    }

    @Test
    fun job11_offlineSendShowsNoConnection() {
        loggedIn()
        val picked = signed(0)
        val d = dashboard()
        row(d, R.id.assignmentList, R.id.editTxtDescription, "Hamburg Altona").performLongClick()
        d.findViewById<View>(R.id.buttonSelectAllAssignment).performClick()
        offline()
        d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).performClick()
        assertEquals(app.getString(R.string.assignmentDetail_alertBody_noConnection), dialogText())
        assertEquals("unbearbeitet", stored(picked.id)!!.state)
    }

    @Test
    fun job12_opensTheUsersFileAfterDownload() {
        loggedIn()
        val d = dashboard()
        d.findViewById<View>(R.id.buttonUserInfo).performClick()
        waitFor { shadowOf(d).peekNextStartedActivity() != null }
        val view = shadowOf(d).nextStartedActivity
        val file = File(app.filesDir, "userFiles/auditor1/attachment/user-auditor1.pdf")
        assertTrue(file.length() > 0)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.jalneto.firstaudit.my.package.name.provider/files/userFiles/auditor1/attachment/user-auditor1.pdf", view.data.toString())
    }

    @Test
    fun job13_opensTheDetailAfterDownloadingTheTerms() {
        loggedIn()
        val a = newAssignment(10, 0)
        val d = dashboard()
        row(d, R.id.assignmentList, R.id.editTxtName, "Filialcheck").performClick()
        val detail = next(d)
        assertEquals(a.id, detail.intent.getStringExtra("AssignmentID"))
        val terms = File(FAChecklist().queryFirst { equalTo("checklistID", a.faChecklist!!.checklistID) }!!.termsPath!!)
        assertEquals(File(app.filesDir, "checklistFiles/terms-checklist.pdf"), terms)
        assertTrue(terms.length() > 0)
    }
}
