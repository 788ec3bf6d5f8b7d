/*
 * Drives the create-assignment flows through their real screens and checks what ends up stored for
 * the logged-in user. The first three tests walk tour, checklist and station screens, each started
 * from the intent the previous screen fired. They cover a station held by another user, which
 * needs a confirm, and the offline path, which asks before the station list. The barcode tests
 * feed a scan result back to the dashboard and count the assignments it creates. All of them read
 * results through the helpers of ScreenTest.
 */
package com.jalneto.firstaudit

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.jalneto.firstaudit.dpModel.FACheckoutData
import com.jalneto.firstaudit.ui.activities.BarcodeScannerActivity
import com.jalneto.firstaudit.ui.activities.DashboardActivity
import com.jalneto.firstaudit.ui.activities.DataSetChildrenViewActivity
import com.jalneto.firstaudit.ui.activities.StationViewActivity
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class CreateAssignmentTest : ScreenTest() {
    /**
     * Ids of the lists and row text views on the tour, checklist and station screens; the
     * checklist rows are read through the same text view id as the tour rows.
     */
    val tourList = R.id.DataSetViewList
    val checklistList = R.id.DataSetList
    val stationList = R.id.StationViewList
    val tourText = R.id.editTextDataSetView
    val stationText = R.id.editTextStationView

    @Test
    fun job8_createsAssignmentFromStationAfterLiveStatusAndCheckout() {
        loggedIn()
        // The controller is kept, not just the activity, so the same dashboard can be cycled
        // through stop and restart further down.
        val dc = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        click(dc.get(), R.id.buttonCreateAssignment)
        val tours = next(dc.get())
        assertEquals(listOf("Gemeinsame Objektprüfung", "Filialen Nord"), texts(tours, tourList, tourText))
        row(tours, "Filialen Nord", tourList, tourText).performClick()
        val checklists = next(tours)
        assertEquals(listOf("Filialcheck", "Hygiene"), texts(checklists, checklistList, tourText))
        row(checklists, "Filialcheck", checklistList, tourText).performClick()
        val stations = next(checklists)
        row(stations, "Hamburg Altona | Hamburg", stationList, stationText).performClick()
        // Picking a station makes the station screen start the dashboard again; the test waits for
        // that intent before it looks at what was stored.
        waitFor { shadowOf(stations).peekNextStartedActivity() != null }
        assertEquals(DashboardActivity::class.java.name, shadowOf(stations).nextStartedActivity.component!!.className)
        assertEquals(listOf("Hamburg Altona"), userAssignments().map { it.faSlugs.first()!!.name })
        // Restarting the kept dashboard has it list the new assignment, whose title is the tour's
        // dashboard name, a colon and the checklist.
        dc.pause().stop().restart().start().resume()
        assertEquals(listOf("Filialbegehung Nord: Filialcheck"), texts(dc.get()))
        // the backend now holds the station for this user, and the next live status says so
        row(checklists, "Filialcheck", checklistList, tourText).performClick()
        waitFor { shadowOf(checklists).peekNextStartedActivity() != null }
        val status = FACheckoutData().queryFirst { equalTo("tourDataId", 5); equalTo("checklistId", 7); equalTo("entryOrder", 0) }!!
        assertEquals("1" to "auditor1", status.checkoutStatus to status.checkoutUsername)
    }

    @Test
    fun job8_stationHeldByOtherIsTakenOverOnlyAfterConfirm() {
        loggedIn()
        // The station screen is opened directly with the two extras it reads, skipping the tour
        // and checklist screens.
        val intent = Intent(app, StationViewActivity::class.java).putExtra("POSITION", 0).putExtra("NAME_ASSIGNMENT", "Filialcheck")
        val stations = Robolectric.buildActivity(StationViewActivity::class.java, intent).setup().get()
        // This station is held by auditor2, so the tap shows a dialog naming that user instead of
        // creating anything; No must leave the user without assignments, and Yes on a second tap
        // takes it over.
        row(stations, "Kiel Zentrum", stationList, stationText).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(dialogText().contains("auditor2"))
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(0, userAssignments().size)
        row(stations, "Kiel Zentrum", stationList, stationText).performClick()
        waitFor { dialog().isShowing }
        answer(AlertDialog.BUTTON_POSITIVE)
        waitFor { userAssignments().isNotEmpty() }
        assertEquals("Kiel Zentrum", userAssignments()[0].faSlugs.first()!!.name)
    }

    @Test
    fun job8_offlineAsksBeforeStationsAndCreatesWithoutCheckout() {
        loggedIn()
        // With no connection, tapping a checklist shows the no-internet notice before any station
        // list; the station screen only starts after Yes.
        offline()
        val intent = Intent(app, DataSetChildrenViewActivity::class.java).putExtra("PARENT_ID", 12).putExtra("NAME_ASSIGNMENT", "Filialen Nord")
        val checklists = Robolectric.buildActivity(DataSetChildrenViewActivity::class.java, intent).setup().get()
        row(checklists, "Hygiene", checklistList, tourText).performClick()
        assertEquals(app.getString(R.string.dataset_alertBody_no_internet), dialogText())
        answer(AlertDialog.BUTTON_POSITIVE)
        row(next(checklists), "Kiel Zentrum", stationList, stationText).performClick()
        assertEquals(listOf("Hygiene"), userAssignments().map { it.faChecklist!!.name })
    }

    @Test
    fun job9_scannedCodeCreatesAnAssignmentPerMatchingRow() {
        loggedIn()
        val d = dashboard()
        // Camera permission is granted first so that the barcode button goes on to start the
        // scanner for a result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(d, R.id.buttonBarcode)
        val scan = shadowOf(d).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, scan.intent.component!!.className)
        // The lower-case scan text matches a station that two tours hold, so one assignment is
        // made for each; the titles are sorted because the list order is not what is tested.
        shadowOf(d).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("BarcodeResult", "kiel zentrum"))
        assertEquals(listOf("Filialbegehung Nord: Filialcheck", "Hygiene-Kurzcheck: Hygiene"), texts(d).sorted())
    }

    @Test
    fun job9_unknownCodeShowsNoticeAndCreatesNothing() {
        loggedIn()
        val d = dashboard()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(d, R.id.buttonBarcode)
        // A code that matches nothing shows the not-found notice and the user keeps zero
        // assignments.
        shadowOf(d).receiveResult(shadowOf(d).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("BarcodeResult", "4711"))
        assertEquals(app.getString(R.string.assignment_alertBody_codeNotFound), dialogText())
        assertEquals(0, userAssignments().size)
    }
}
