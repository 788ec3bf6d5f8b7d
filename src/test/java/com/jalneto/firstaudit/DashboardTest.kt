/*
 * Tests the dashboard's list, tabs, deletion, sending, user file and terms download by working its
 * views as a user would. ScreenTest gives the shared steps: it starts the activity another screen
 * asked for and lays out a RecyclerView so its rows exist. It then finds rows by shown text, reads
 * and answers the latest dialog, reads stored assignments and switches the reported network on or
 * off. Each DashboardTest test logs in, stores assignments with newAssignment, builds a fresh
 * dashboard and checks both the visible rows and what Realm holds afterwards. Background work is
 * awaited with waitFor or by idling the main looper for a few seconds.
 */
package com.jalneto.firstaudit

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkDispatcher
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAChecklist
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FASlug
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Date

/** Steps shared by the dashboard tests: screens started as the app starts them, rows clicked as the user does. */
abstract class ScreenTest : JobTest() {
    /** The device creates the app's manifest providers at start; Robolectric creates them only on first lookup. */
    /** Logs in and takes the dashboard start off the started-activity list. */
    fun loggedIn() { shadowOf(login()).nextStartedActivity }

    /**
     * Each call builds a new dashboard taken through create, start and resume; the controller is
     * dropped, so the screen cannot be cycled later.
     */
    fun dashboard(): DashboardActivity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    /** Starts the activity that [from] asked for, with its intent. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity {
        // Waits until [from] has started something, then takes that intent off the shadow's queue,
        // so a second call sees the following start.
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        // The class comes from the intent's component name, so the test runs whatever screen the
        // app chose; the cast is unchecked because Class.forName gives a Class<*>.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    fun rows(a: Activity, list: Int = R.id.assignmentList): List<View> {
        waitFor { true }
        val rv = a.findViewById<RecyclerView>(list)
        // A RecyclerView creates row views only in a layout pass, so one is forced at 1080 by 4000
        // px; rows that would fall below 4000 px are never created and cannot be found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        // Only visible rows count, so a row the adapter hides, as for an assignment without
        // checklist, is not returned.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
    }

    fun texts(a: Activity, list: Int = R.id.assignmentList, text: Int = R.id.editTxtName) =
        rows(a, list).map { it.findViewById<TextView>(text).text.toString() }

    /**
     * Matches by containment: a station name finds a row whose description holds the whole address
     * line, and first() throws NoSuchElementException when no row matches.
     */
    fun row(a: Activity, shown: String, list: Int = R.id.assignmentList, text: Int = R.id.editTxtDescription) =
        rows(a, list).first { it.findViewById<TextView>(text).text.contains(shown) }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogText() = shadowOf(dialog()).message.toString()

    fun answer(button: Int) = dialog().getButton(button).performClick()

    /**
     * Reads the assignment straight from Realm; null means it was deleted.
     */
    fun stored(id: String) = FAAssignment().queryFirst { equalTo("id", id) }

    /**
     * The assignments linked to the stored user auditor1; !! fails when that user is missing.
     */
    fun userAssignments() = FAUser().queryFirst { equalTo("username", "auditor1") }!!.faAssignment.toList()

    fun offline(off: Boolean = true) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Capabilities built here have no transport; only offline(false) adds Wi-Fi, which brings
        // the connection back for later steps.
        if (!off) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Advances the main looper's clock by [seconds], running every task posted with a delay up to
     * then.
     */
    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

class DashboardTest : ScreenTest() {
    @Test
    fun job7_listsAssignmentsByTabAndCachesPdfTemplate() {
        loggedIn()
        // One assignment per state: row 0 of tour 10 as created, row 1 of tour 10 put in progress
        // and row 0 of tour 11 sent; apply then createOrUpdate stores the changed state.
        newAssignment(10, 0)
        newAssignment(10, 1).apply { state = "inbearbeitung"; createOrUpdate() }
        newAssignment(11, 0).apply { state = "verschickt"; createOrUpdate() }
        val d = dashboard()
        // The dashboard fetches the PDF template and caches it in shared preferences; the test
        // waits until the cached text holds an html tag.
        waitFor { (sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String).contains("<html") }
        // Before any tab is picked, all three assignments are listed.
        assertEquals(3, rows(d).size)
        click(d, R.id.radioButtonNewAssignment)
        // The new tab's description joins station, city, street and contact with " | ".
        assertEquals(listOf("Hamburg Altona | Hamburg | Große Bergstraße 1 | Frau Weber"), texts(d, text = R.id.editTxtDescription))
        click(d, R.id.radioButtonEditAssignment)
        assertEquals(listOf("Filialbegehung Nord: Filialcheck"), texts(d))
        click(d, R.id.radioButtonSentAssignment)
        assertEquals(listOf("Hygiene-Kurzcheck: Hygiene"), texts(d))
    }

    @Test
    fun job7_rowHiddenForAnAssignmentWithoutChecklistShowsTheNextOneItHolds() {
        loggedIn()
        newAssignment(10, 1).apply { state = "inbearbeitung"; createOrUpdate() }
        // The assignment stripped of its checklist gets a hidden row, so two stored assignments
        // give one visible row.
        newAssignment(10, 0).apply { faChecklist = null; createOrUpdate() }
        val d = dashboard()
        assertEquals(1, rows(d).size)
        click(d, R.id.radioButtonEditAssignment)
        assertEquals(listOf("Filialbegehung Nord: Filialcheck"), texts(d))
    }

    @Test
    fun job7_colourSetToNullInTheConfigurationTakesItsDefault() {
        loggedIn()
        val conf = sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") as String
        // Only c1 is set to null; the background must still be rgb(46, 57, 64), so the default
        // that null falls back to equals the configured "46;57;64".
        MapperExtensions.setConfigurationData(conf.replace("\"c1\":\"46;57;64\"", "\"c1\":null"))
        assertEquals(Color.rgb(46, 57, 64), (dashboard().findViewById<View>(R.id.dashboardLayout).background as ColorDrawable).color)
    }

    @Test
    fun job7_unreachableTemplateWithNoneCachedShowsNotice() {
        loggedIn()
        // Port 0 binds a free port and use closes the socket straight away, so a request to that
        // port finds nothing listening.
        val closed = ServerSocket(0).use { it.localPort }
        val conf = sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") as String
        // Only pdf_path is rewritten; since no template was cached in this test, the failure must
        // show the notice.
        MapperExtensions.setConfigurationData(conf.replace(Regex("\"pdf_path\":\"[^\"]*\""), "\"pdf_path\":\"http://127.0.0.1:$closed/t.html\""))
        dashboard()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.Pdf_alertBody_noInternet), dialogText())
    }

    fun swipeLeft(a: Activity, shown: String) {
        val row = row(a, shown, text = R.id.editTxtName)
        val rv = a.findViewById<RecyclerView>(R.id.assignmentList)
        var t = SystemClock.uptimeMillis()
        // Each event reports the current time and then moves t on by 20 ms; y stays at the
        // vertical middle of the row.
        fun touch(action: Int, x: Int) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t.also { t += 20 }, action, x.toFloat(), row.top + row.height / 2f, 0))
        touch(MotionEvent.ACTION_DOWN, 1000)
        // Moves run at x 950, 800, 650, 500, 350, 200 and 50, a drag of 950 px to the left.
        for (x in 950 downTo 50 step 150) touch(MotionEvent.ACTION_MOVE, x)
        touch(MotionEvent.ACTION_UP, 50)
        // Two idle seconds let the swipe settle and its dialog appear.
        idle(2)
    }

    @Test
    fun job10_swipeDeletesTheAssignmentTreeAfterConfirm() {
        loggedIn()
        val keep = newAssignment(11, 0)
        val gone = newAssignment(10, 0)
        // A file folder is made under the doomed assignment's id so its removal can be checked.
        val folder = File(app.filesDir, "assignmentFiles/${gone.id}").apply { mkdirs() }
        val d = dashboard()
        // Only the tour 10 assignment has Filialcheck in its title, so the swipe hits that row.
        swipeLeft(d, "Filialcheck")
        // The question is the remove text, a colon, the tour name and a question mark.
        assertEquals("${app.getString(R.string.assignment_alertBody_remove)}: Filialbegehung Nord?", dialogText())
        answer(AlertDialog.BUTTON_NEGATIVE)
        // No must keep both rows, and the second swipe below proves the row can be swiped again.
        assertEquals(2, rows(d).size)
        swipeLeft(d, "Filialcheck")
        answer(AlertDialog.BUTTON_POSITIVE)
        // Deleting runs off the main thread, so the test waits until both the record and its row
        // are gone.
        waitFor { stored(gone.id) == null && rows(d).size == 1 }
        // The whole tree goes: the checklist's questions, the slugs, the file folder and the
        // user's link, while the other assignment stays.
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
        click(d, R.id.radioButtonNewAssignment)
        click(d, R.id.buttonDeleteAll)
        assertEquals(app.getString(R.string.alertRemoveAllAssignment), dialogText())
        answer(AlertDialog.BUTTON_POSITIVE)
        idle(2)
        // Delete-all on the new tab marks only the untouched assignment deleted; the one in
        // progress keeps isDeleted false.
        assertEquals(true to false, stored(fresh.id)!!.isDeleted to stored(edited.id)!!.isDeleted)
        assertEquals(listOf("Kiel Zentrum"), texts(d, text = R.id.editTxtDescription).map { it.substringBefore(" |") })
    }

    /**
     * Stores row [row] of tour 10 as signed with today as service day, the state sending looks
     * for.
     */
    fun signed(row: Int) = newAssignment(10, row).apply { isSigned = true; dayOfService = Date(); createOrUpdate() }

    @Test
    fun job11_sendsTheSelectedSignedAssignments() {
        loggedIn()
        val picked = signed(0)
        val other = signed(1)
        val unsigned = newAssignment(10, 2)
        val d = dashboard()
        // A long click puts the list in selection mode, which shows the send button.
        row(d, "Hamburg Altona").performLongClick()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).visibility)
        // Two rows are picked through their own select buttons, one of them signed and the other
        // not.
        for (shown in listOf("Hamburg Altona", "Lübeck Markt")) row(d, shown).findViewById<View>(R.id.imageButtonSelectAssignment).performClick()
        // drawn again, a picked row keeps its picked colour
        d.findViewById<RecyclerView>(R.id.assignmentList).adapter!!.notifyDataSetChanged()
        // The picked colour is c2 from the stored configuration.
        assertEquals(configurationModules.colors.c2, (row(d, "Hamburg Altona").findViewById<View>(R.id.imageButtonSelectAssignment).background as ColorDrawable).color)
        click(d, R.id.buttonSendAllSelectedAssignments)
        // Only the picked signed assignment becomes sent; the idle gives the others time to change
        // if they wrongly would.
        waitFor { stored(picked.id)!!.state == "verschickt" }
        idle(2)
        assertEquals(listOf("unbearbeitet", "unbearbeitet"), listOf(stored(other.id)!!.state, stored(unsigned.id)!!.state))
        // After sending, the send button is hidden again.
        assertEquals(View.GONE, d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).visibility)
    }

    @Test
    fun job11_sendWithNothingPickedEndsAtOnce() {
        loggedIn()
        signed(0)
        val d = dashboard()
        // Nothing is picked here; sending must end at once, adding no loading screen and leaving
        // the button enabled.
        row(d, "Hamburg Altona").performLongClick()
        click(d, R.id.buttonSendAllSelectedAssignments)
        waitFor { true }
        assertNull(d.findViewById<View>(R.id.defaultLoadingScreen))
        assertTrue(d.findViewById<View>(R.id.buttonSendAllSelectedAssignments).isEnabled)
    }

    @Test
    fun job11_offlineSendShowsNoConnection() {
        loggedIn()
        val picked = signed(0)
        val d = dashboard()
        row(d, "Hamburg Altona").performLongClick()
        click(d, R.id.buttonSelectAllAssignment)
        // The network is cut after selecting, so it is the send itself that must notice there is
        // no connection.
        offline()
        click(d, R.id.buttonSendAllSelectedAssignments)
        assertEquals(app.getString(R.string.assignmentDetail_alertBody_noConnection), dialogText())
        assertEquals("unbearbeitet", stored(picked.id)!!.state)
    }

    @Test
    fun job12_opensTheUsersFileAfterDownload() {
        loggedIn()
        val d = dashboard()
        // Counts live Volley dispatcher threads, so a download that started its own request queue
        // would raise the count.
        val volleyThreads = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val threads = volleyThreads()
        click(d, R.id.buttonUserInfo)
        waitFor { shadowOf(d).peekNextStartedActivity() != null }
        // the download goes through the app's request queue and starts no threads of its own
        assertEquals(threads, volleyThreads())
        val view = shadowOf(d).nextStartedActivity
        // The user PDF is saved under userFiles/<user>/attachment in the app's files.
        assertTrue(File(app.filesDir, "userFiles/auditor1/attachment/user-auditor1.pdf").length() > 0)
        assertEquals("android.intent.action.VIEW", view.action)
        // The viewer gets a content URI from the app's file provider, with the path below filesDir
        // kept.
        assertEquals("content://com.jalneto.firstaudit.my.package.name.provider/files/userFiles/auditor1/attachment/user-auditor1.pdf", view.data.toString())
    }

    @Test
    fun job12_offlineAndFailedDownloadShowTheirNotices() {
        loggedIn()
        val profile = sharedPrefs.getValue(sharedPrefs.keyJsonString, "") as String
        // The profile now names a file the server lacks; the callback does nothing because only
        // the stored profile matters.
        MapperExtensions.setJsonData(profile.replace("user-auditor1.pdf", "gone.pdf")) { _, _, _ -> }
        val d = dashboard()
        offline()
        click(d, R.id.buttonUserInfo)
        // Offline, the button shows the no-connection notice before any download.
        assertEquals(app.getString(R.string.assignmentDetail_alertBody_noConnection), dialogText())
        offline(false)
        click(d, R.id.buttonUserInfo)
        // Back online, the download fails and its own notice shows; no viewer is started.
        waitFor { dialogText() == app.getString(R.string.alertDownloadAtachment) }
        assertNull(shadowOf(d).nextStartedActivity)
    }

    @Test
    fun job13_opensTheDetailAfterDownloadingTheTerms() {
        loggedIn()
        val a = newAssignment(10, 0)
        val d = dashboard()
        row(d, "Filialcheck", text = R.id.editTxtName).performClick()
        // Tapping the row opens the detail screen with the assignment id as extra.
        assertEquals(a.id, next(d).intent.getStringExtra("AssignmentID"))
        // The downloaded terms path is stored on the checklist and points into checklistFiles,
        // named after the URL's file.
        val terms = File(FAChecklist().queryFirst { equalTo("checklistID", a.faChecklist!!.checklistID) }!!.termsPath!!)
        assertEquals(File(app.filesDir, "checklistFiles/terms-checklist.pdf"), terms)
        assertTrue(terms.length() > 0)
    }

    @Test
    fun job13_failedTermsDownloadStillOpensTheDetail() {
        loggedIn()
        val a = newAssignment(10, 0)
        // The terms URL now names a file that does not exist, so the download fails.
        a.faChecklist!!.apply { termsUrl = termsUrl!!.replace("terms-checklist", "gone") }.createOrUpdate()
        val d = dashboard()
        row(d, "Filialcheck", text = R.id.editTxtName).performClick()
        assertEquals(a.id, next(d).intent.getStringExtra("AssignmentID"))
        // A failed terms download shows only this toast and does not stop the detail screen
        // opening.
        assertEquals("error download terms", ShadowToast.getTextOfLatestToast())
    }
}
