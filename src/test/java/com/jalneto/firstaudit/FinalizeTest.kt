/*
 * Tests signing an assignment: the global signature before editing, finalizing with user and
 * contact signatures, and the checks that refuse to finalize. FinalizeSteps gives the shared
 * steps. Buttons are clicked with an assert that a listener handled them, and pads are signed by
 * dispatched touches. Each following screen is built from the intent the current one fired, after
 * its class is checked. answered and signed put a stored assignment into the state editing or
 * finalizing would leave it in, for the tests that start later in the flow.
 */
package com.jalneto.firstaudit

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.ui.activities.AssignmentDetailViewActivity
import com.jalneto.firstaudit.ui.activities.ContactSignatureActivity
import com.jalneto.firstaudit.ui.activities.FinishChecklistViewActivity
import com.jalneto.firstaudit.ui.activities.GlobalSignatureActivity
import com.jalneto.firstaudit.ui.activities.UserSignatureActivity
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistActivity
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.GregorianCalendar

/** Steps shared by the finalize, photo, PDF and send tests: screens opened and pads signed as the user does. */
abstract class FinalizeSteps : JobTest() {
    /**
     * Fails the test when the view has no click listener, since performClick then returns false.
     */
    fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /** Draws a stroke on the pad as a finger would. */
    fun Activity.sign(id: Int) {
        // Four events at one timestamp along (20,10), (80,40), (140,70) and (160,80), each y half
        // its x.
        val pad = findViewById<SignaturePad>(id)
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_MOVE to 140f, MotionEvent.ACTION_UP to 160f)
            .forEach { (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, x / 2, 0)) }
    }

    /** The activity [from] started, built and shown. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Takes the next started intent off the queue and fails if it is for another screen.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Returns the controller so a test can pause, stop and restart the same detail screen.
     */
    fun detailScreen(a: FAAssignment): ActivityController<AssignmentDetailViewActivity> = Robolectric.buildActivity(AssignmentDetailViewActivity::class.java,
        Intent(app, AssignmentDetailViewActivity::class.java).putExtra("AssignmentID", a.id)).setup()

    fun detail(a: FAAssignment): AssignmentDetailViewActivity = detailScreen(a).get()

    fun lastDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Presses "yes" on the dialog shown last. */
    fun confirm() {
        // Idling the main looper runs what the button's handler posted before the test checks
        // results.
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers every required question of [a] and puts it in work, as editing does. */
    fun answered(a: FAAssignment): FAAssignment {
        // In progress first, since finalizing refuses assignments not in work.
        a.state = "inbearbeitung"
        a.createOrUpdate()
        a.faChecklist!!.faQuestions.filter { it.isRequired }.forEach { q ->
            q.faAnswers[0].answer = if (q.type == "textbox") "Herr Jansen" else "1"
            q.faAnswers[0].createOrUpdate()
        }
        // Read back from Realm so the caller gets the stored state.
        return FAAssignment().queryFirst { equalTo("id", a.id) }!!
    }

    /** [a] answered and signed by both parties, as finalizing leaves it. */
    fun signed(a: FAAssignment): FAAssignment {
        val s = answered(a)
        // An empty 600 by 300 bitmap is enough, as only the saved files and paths are checked.
        val pad = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        s.signature1 = saveSignature(s.id, "userSignature.png", pad).absolutePath
        s.signature2 = saveSignature(s.id, "contactSignature.png", pad).absolutePath
        s.contact_name = "Frau Berg"
        s.mangel = true
        s.isSigned = true
        // A fixed service day keeps output that shows it the same on every run.
        s.dayOfService = GregorianCalendar(2024, 4, 6, 9, 30).time
        s.createOrUpdate()
        return s
    }
}

class FinalizeTest : FinalizeSteps() {
    @Test
    @Config(qualifiers = "w600dp")
    fun globalSignatureBeforeEditingOpensTheEditor() {
        login()
        val a = newAssignment(11)
        val detail = detail(a)
        detail.click(R.id.buttonEditAssignmentDetail)
        val global = next(detail, GlobalSignatureActivity::class.java)
        global.click(R.id.buttonNextCheckListGlobal)
        // Next with an empty pad shows a hint instead of opening the editor.
        assertEquals(app.getString(R.string.globalSignatures_label_hint), shadowOf(lastDialog()).message)
        // still on this screen, the pad can be cleared
        global.click(R.id.buttonResetSignatureGlobal)
        assertEquals(app.getString(R.string.confirmGlobalSignatureDelete), shadowOf(lastDialog()).message)
        // Reset asks first and clears the pad only on Yes.
        confirm()
        global.sign(R.id.signaturePadGlobal)
        global.click(R.id.buttonNextCheckListGlobal)
        val editor = shadowOf(global).nextStartedActivity
        assertEquals(EditChecklistActivity::class.java.name, editor.component!!.className)
        assertEquals(a.id, editor.getStringExtra("assignmentId"))
        // The path of the saved signature is kept in shared preferences, under the assignment's
        // id.
        val path = sharedPrefs.getValue(sharedPrefs.keyGlobalSignature, "") as String
        assertTrue(path.endsWith("${a.id}/globalSignature/globalSignature.png") && File(path).length() > 0)
        // a pad wider than 400 px is saved 400 px wide, its height scaled alike
        val pad = global.findViewById<SignaturePad>(R.id.signaturePadGlobal)
        val saved = BitmapFactory.decodeFile(path)
        // For a pad of 600 by 300 px the file is 400 by 200, height scaled by the same ratio with
        // integer division.
        assertEquals(listOf(400, pad.height * 400 / pad.width), listOf(saved.width, saved.height))
    }

    @Test
    fun finalizeSignsWithDateDefectsAndBothSignaturesThenRemovesThem() {
        login()
        // The work timer started an hour ago, 3,600,000 ms, so finalizing must book at least 3600
        // s.
        val a = answered(newAssignment(11)).apply { timeStamp = System.currentTimeMillis() - 3_600_000 }
        a.createOrUpdate()
        val screen = detailScreen(a)
        val detail = screen.get()
        detail.click(R.id.buttonSign)
        // The detail screen is paused and stopped as it would be when covered by the finish
        // screen, and restarted further down.
        screen.pause().stop()
        val finish = next(detail, FinishChecklistViewActivity::class.java)
        // Tapping the defects text marks defects found.
        finish.click(R.id.textViewMangelVorhanden)
        finish.click(R.id.buttonNextSignature)
        val user = next(finish, UserSignatureActivity::class.java)
        user.sign(R.id.signaturePadUser)
        user.click(R.id.buttonSaveUserSignature)
        val contact = next(user, ContactSignatureActivity::class.java)
        // The contact field's hint is the contact stored for the station; the typed name replaces
        // it.
        assertEquals("Frau Weber", contact.findViewById<EditText>(R.id.editTxtSignContact).hint)
        contact.findViewById<EditText>(R.id.editTxtSignContact).setText("Frau Berg")
        contact.sign(R.id.signaturePadContact)
        contact.click(R.id.buttonSaveContactSignature)
        val back = shadowOf(contact).nextStartedActivity
        assertEquals(AssignmentDetailViewActivity::class.java.name, back.component!!.className)

        val signed = FAAssignment().queryFirst { equalTo("id", a.id) }!!
        // Signing stores the flags and service day, clears the timer to 0 and adds the hour to
        // duration.
        assertTrue(signed.isSigned!! && signed.mangel!! && signed.dayOfService != null && signed.timeStamp == 0L && signed.duration >= 3600)
        assertTrue(File(signed.signature1!!).name == "userSignature.png" && File(signed.signature1!!).exists())
        assertTrue(File(signed.signature2!!).name == "contactSignature.png" && File(signed.signature2!!).exists())
        assertEquals("Frau Berg", signed.contact_name)
        // The typed name also becomes the assignment's Kontakt slug.
        assertEquals("Frau Berg", signed.faSlugs.first { it.slug == "Kontakt" }.name)

        // back on the detail screen, signing again first removes both signatures
        screen.restart().resume()
        detail.click(R.id.buttonSign)
        // On an assignment already signed, Sign asks first; Yes clears isSigned and deletes both
        // signature files.
        confirm()
        val reset = FAAssignment().queryFirst { equalTo("id", a.id) }!!
        assertFalse(reset.isSigned!!)
        assertFalse(File(signed.signature1!!).exists() || File(signed.signature2!!).exists())
    }

    @Test
    fun finalizeRefusesMissingItemsAndAssignmentsNotInWork() {
        login()
        val a = newAssignment(11)
        // A new assignment not yet in work cannot be finalized.
        detail(a).click(R.id.buttonSign)
        assertEquals(app.getString(R.string.error_checklist_not_edit), shadowOf(lastDialog()).message)

        a.state = "inbearbeitung"
        a.createOrUpdate()
        // canFinish lets the editor offer finalizing.
        val editor = Robolectric.buildActivity(EditChecklistActivity::class.java, Intent(app, EditChecklistActivity::class.java)
            .putExtra("assignmentId", a.id).putExtra("canFinish", true)).setup().get()
        editor.click(R.id.buttonFinalizeChecklist)
        val message = shadowOf(lastDialog()).message.toString()
        // The message starts with the required-question text and lists the missing image text and
        // each unanswered required question.
        assertTrue(message, message.startsWith(app.getString(R.string.requiredQuestionMessage)))
        assertTrue(message, message.contains(app.getString(R.string.requiredImageText)) &&
            message.contains("Handwaschbecken mit Seife ausgestattet?") && message.contains("Name der eingewiesenen Person"))
        // The finish screen must not start while items are missing.
        assertNotEquals(FinishChecklistViewActivity::class.java.name, shadowOf(editor).peekNextStartedActivity()?.component?.className)
    }
}
