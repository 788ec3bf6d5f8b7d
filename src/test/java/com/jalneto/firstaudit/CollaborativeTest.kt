/*
 * Robolectric tests of collaborative tours, run against the local backend. stations() opens the
 * six-station list of tour 20, and icons reads each row's status drawable. Tapping a row checks
 * that station out into a local assignment of type 1 owned by auditor1, which collab returns.
 * other() plays a second user who logs in and holds a station through the backend's HTTP API. The
 * detail screen's sync and send buttons then check the assignment in, check it out again and send
 * it. The asserts go back and forth between the database and the station icons.
 */
package com.jalneto.firstaudit

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.extensions.imageFile
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.ui.activities.AssignmentDetailViewActivity
import com.jalneto.firstaudit.ui.activities.CollaborativeStationsActivity
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.DataSetViewActivity
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import kotlinx.android.synthetic.main.activity_assignment_detail_view.buttonSend
import kotlinx.android.synthetic.main.activity_assignment_detail_view.buttonSync
import kotlinx.android.synthetic.main.activity_assignment_detail_view.buttonSyncChecklist
import kotlinx.android.synthetic.main.activity_collaborative_stations.RecyclerViewCollaborativeStation
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class CollaborativeTest : JobTest() {
    /**
     * Status icon resource ids the station rows are compared against.
     */
    private val free = R.drawable.ic_colabicon_circle
    private val pause = R.drawable.ic_colabicon_pause

    /** Opens the station list of the collaborative tour 20 from the tour list, once the server's stations are shown. */
    private fun stations(): CollaborativeStationsActivity {
        val tours = Robolectric.buildActivity(DataSetViewActivity::class.java).setup().get()
        CollaborativeStationsActivity.launch(tours, 20)
        // launch may record several starts on the tour list; nextStartedActivity returns null once
        // the queue is empty, which ends the sequence and drains it.
        val started = generateSequence { shadowOf(tours).nextStartedActivity }.toList()
        val s = Robolectric.buildActivity(CollaborativeStationsActivity::class.java, started.first { it.component?.className == CollaborativeStationsActivity::class.java.name }).setup().get()
        // Waits for all six rows and then for the last one to be laid out, so row(s, 5) cannot
        // return null.
        waitFor { s.RecyclerViewCollaborativeStation.adapter?.itemCount == 6 }
        waitFor { s.RecyclerViewCollaborativeStation.findViewHolderForAdapterPosition(5) != null }
        return s
    }

    /**
     * Throws if the row at position i is not laid out.
     */
    private fun row(s: CollaborativeStationsActivity, i: Int): View = s.RecyclerViewCollaborativeStation.findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Compares the resource ids each icon was created from, in row order 0 to 5.
     */
    private fun icons(s: CollaborativeStationsActivity) = (0..5).map { shadowOf(row(s, it).findViewById<ImageView>(R.id.statusIcon).drawable).createdFromResId }

    /**
     * Always the newest dialog, which may be one left over from an earlier tap.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun message() = shadowOf(dialog()).message.toString()

    /**
     * Collaborative assignments are those of type 1 held in auditor1's list; an unknown user gives
     * an empty list.
     */
    private fun collab() = FAUser().queryFirst { equalTo("username", "auditor1") }?.faAssignment?.filter { it.type == 1 } ?: emptyList()

    /** What another user's device sends to the server. */
    private fun other(path: String, token: String = "", body: String? = null): String {
        // Talks to the backend's local port directly under web/v2/appconnect, bypassing the app;
        // an empty token is used for login.
        val c = URL("http://127.0.0.1:${backend.port()}/web/v2/appconnect/$path").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        // Writing a body turns the request into a POST; without one it is a GET.
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        // An error status makes inputStream throw, so a failed call fails the test.
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun job15CheckOutFreeStationStoresAssignmentAndOpensDashboard() {
        login()
        val s = stations()
        // Rows 0 to 5 in order: free, paused, arrow, paused, paused, triangle.
        assertEquals(listOf(free, pause, R.drawable.ic_colabicon_arrowright, pause, pause, R.drawable.ic_colabicon_triangle), icons(s))
        row(s, 0).performClick()
        waitFor { shadowOf(s).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name }
        val a = collab().single()
        // The id starts with c20-1-, pairing tour 20 with the first station.
        assertTrue(a.id.startsWith("c20-1-"))
        assertTrue(a.isCheckedOut)
        assertEquals("auditor1", a.holdByUser)
        assertEquals(6, a.faChecklist!!.faQuestions.size)
        // The assignment's slugs carry the station's object name.
        assertEquals("Halle A", a.faSlugs.first { it.slug == "Objekt" }.name)
        // a question with no answers yet has no images to fetch, and the check-out still completes
        a.faChecklist!!.faQuestions[0].faAnswers.clear()
        val detail = Robolectric.buildActivity(AssignmentDetailViewActivity::class.java,
            Intent(app, AssignmentDetailViewActivity::class.java).putExtra("AssignmentID", a.id)).setup().get()
        // Each screen gets a loading screen first; the wait below passes only once
        // downloadAllImageFor has removed it on both, even with nothing to fetch.
        s.showLoadingScreen("", color = 0)
        s.downloadAllImageFor(a)
        detail.showLoadingScreen("", color = 0)
        detail.downloadAllImageFor(a)
        waitFor { s.findViewById<View>(R.id.defaultLoadingScreen) == null && detail.findViewById<View>(R.id.defaultLoadingScreen) == null }
    }

    @Test
    fun stationTapsShowWhyItCannotBeCheckedOut() {
        login()
        val s = stations()
        // auditor2 logs in with a password grant, and its token is used to hold station 3, which
        // is row 2.
        val token = JSONObject(other("login", body = "grant_type=password&username=auditor2&password=second2024")).getString("access_token")
        other("checkOutFor/20/3", token)
        try {
            row(s, 2).performClick()
            waitFor { dialog() != null }
            assertEquals("Being edited by Max Müller.", message())
            // A refused tap creates no local assignment.
            assertTrue(collab().isEmpty())
        } finally {
            // The station is checked back in even if an assert failed, so the backend's state does
            // not leak into other tests.
            other("checkInAssignmentCompleted/c20-3-1", token)
        }
        row(s, 4).performClick()
        // A finished station explains who finished it and when; the triangle row names the web
        // app.
        assertEquals("Finished on 16.04.2024 11:00 by Anna Auditor.", message())
        row(s, 5).performClick()
        assertEquals("This assignment is being edited in the web app.", message())
        // With no active network even the free station only shows the no-connection alert.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        row(s, 0).performClick()
        assertEquals("No internet connection.", message())
    }

    @Test
    fun job16CheckInCheckOutAndFinishFromDetailScreen() {
        login()
        val s = stations()
        row(s, 3).performClick()
        // The arrow station asks for confirmation first; only the positive button starts the
        // check-out.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { collab().singleOrNull()?.isCheckedOut == true }
        var a = collab().single()
        val id = a.id
        // Re-reads the assignment by id, so each assert sees the database's current state.
        fun a() = FAAssignment().queryFirst { equalTo("id", id) }!!
        // a photo taken and the assignment signed on this device
        val answer = a.faChecklist!!.faQuestions.first { it.sortNumber == 2 }.faAnswers[0]
        // Four known bytes, so the round trip below can compare the file's content exactly.
        val photo = imageFile(id, "door.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        answer.faImage.add(FAImage().apply { path = photo.absolutePath; createOrUpdate() })
        answer.createOrUpdate()
        a = a()
        a.isSigned = true
        // A blank 40 by 20 bitmap is saved as the user's signature, and its path is stored in
        // signature1.
        a.signature1 = saveSignature(id, "userSignature.png", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)).absolutePath
        a.createOrUpdate()

        // Each call builds a fresh detail screen, which reads the assignment as it is stored at
        // that moment.
        fun detail() = Robolectric.buildActivity(AssignmentDetailViewActivity::class.java,
            Intent(app, AssignmentDetailViewActivity::class.java).putExtra("AssignmentID", id)).setup().get()
        // held by a user this device does not know, nothing can be checked in and the screen stays usable
        a().apply { holdByUser = "auditor9" }.createOrUpdate()
        val stranger = detail()
        stranger.buttonSync.performClick()
        // No loading screen appears, so the sync tap started nothing.
        assertNull(stranger.findViewById<View>(R.id.defaultLoadingScreen))
        a().apply { holdByUser = "auditor1" }.createOrUpdate()
        val detail = detail()
        assertEquals(View.VISIBLE, detail.buttonSync.visibility)
        // The sync button's label follows the state: Check in while checked out, Check out after
        // check-in.
        assertEquals("Check in", detail.buttonSyncChecklist.text)
        detail.buttonSync.performClick()
        waitFor { !a().isCheckedOut }
        assertEquals("Check out", detail.buttonSyncChecklist.text)
        // After check-in the station shows the arrow icon again in a freshly opened list.
        assertEquals(R.drawable.ic_colabicon_arrowright, icons(stations())[3])

        detail.buttonSync.performClick()
        waitFor { a().isCheckedOut }
        a = a()
        val image = a.faChecklist!!.faQuestions.first { it.sortNumber == 2 }.faAnswers[0].faImage.single()
        // Checking out again marks the photo uploaded, and its file holds the same four bytes as
        // before.
        assertTrue(image.isUploaded)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), File(image.path!!).readBytes())
        // The signature file exists again after the round trip through the server.
        assertTrue(File(a.signature1!!).exists())

        detail.buttonSend.performClick()
        // Sending sets the state to verschickt, and the station then shows the paused icon.
        waitFor { a().state == "verschickt" }
        assertEquals(pause, icons(stations())[3])
    }
}
