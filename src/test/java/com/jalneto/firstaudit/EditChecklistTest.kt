/*
 * Tests editing a checklist, from opening the editor through answers, dependencies, locks, headers
 * and translations. EditorTest gives a tall screen so every row is bound, plus helpers. They log
 * in with one module switched off, build the editor from an intent and find a question's rows by
 * its shown description. Answers are read back from Realm through the question whose first answer
 * carries the description as name. Tests must call start (or log in and set [a] themselves) before
 * open, and open before any row helper, because the lateinit fields are filled in that order.
 * Screens reached before the editor come from FinalizeSteps.
 */
package com.jalneto.firstaudit

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.ui.activities.AssignmentDetailViewActivity
import com.jalneto.firstaudit.ui.activities.GlobalSignatureActivity
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistActivity
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import kotlinx.android.synthetic.main.activity_assignment_detail_view.buttonEditAssignmentDetail
import kotlinx.android.synthetic.main.activity_edit_checklist_view.recyclerViewCheckList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Base of the editor tests: a tall screen, so that every row of the checklist is laid out. */
@Config(qualifiers = "w400dp-h12000dp")
abstract class EditorTest : FinalizeSteps() {
    /**
     * Filled by open; [editor] and [rv] read through it, so both fail before open is called.
     */
    lateinit var editorScreen: ActivityController<EditChecklistActivity>
    val editor: EditChecklistActivity get() = editorScreen.get()
    lateinit var a: FAAssignment
    val rv: RecyclerView get() = editor.recyclerViewCheckList

    /** Logs in, switches [offModule] off in the stored configuration and makes an assignment of [tourId]. */
    fun start(tourId: Int = 10, offModule: String = "Global_Signatures") {
        login()
        val conf = sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") as String
        // Flips the module's flag from 1 to 0 in the stored configuration text; a module not
        // stored as 1 is left unchanged.
        MapperExtensions.setConfigurationData(conf.replace("\"$offModule\":1", "\"$offModule\":0"))
        a = newAssignment(tourId)
        // Drains every activity started so far, so later checks of started activities see only
        // what the test triggers.
        while (shadowOf(app).nextStartedActivity != null) continue
    }

    /** Opens the editor as EditChecklistActivity.launch does; with [expand] the first header is opened. */
    fun open(intent: Intent = Intent(app, EditChecklistActivity::class.java).putExtra("assignmentId", a.id), expand: Boolean = true) {
        editorScreen = Robolectric.buildActivity(EditChecklistActivity::class.java, intent).setup()
        // Drains what the editor started for a result while opening, for the same reason.
        while (shadowOf(editor).nextStartedActivityForResult != null) continue
        // Headers start collapsed; the first one is opened so its questions get rows.
        if (expand) click("Allgemeiner Zustand", R.id.collapseButton)
    }

    fun texts(): List<CharSequence?> {
        waitFor { true }
        // One entry per adapter position; answer rows without a description view, and rows not
        // bound, give null.
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.questionDescriptionTextView)?.text }
    }

    /** The views [id] in the rows of the question whose description shows [text]. */
    fun views(text: String, id: Int): List<View> {
        val t = texts()
        // check throws IllegalStateException naming the text when no row shows it.
        val at = t.indexOf(text).also { check(it >= 0) { "no row $text" } }
        // From the question's row it takes that row and every following row with null text: for
        // "A", null, null, "B" and text "A" it takes positions 0 to 2. Rows lacking view [id] are
        // dropped, so [nth] counts only rows that have it.
        return (at until t.size).takeWhile { it == at || t[it] == null }
            .mapNotNull { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(id) }
    }

    fun view(text: String, id: Int, nth: Int = 0) = views(text, id)[nth]

    fun click(text: String, id: Int, nth: Int = 0) {
        view(text, id, nth).performClick()
        waitFor { true }
    }

    fun q(text: String): FAQuestion =
        FAAssignment().queryFirst { equalTo("id", a.id) }!!.faChecklist!!.faQuestions.first { it.faAnswers.firstOrNull()?.name == text }

    /**
     * Reads the stored answer string of answer [index]; index 0 is the question's own entry, the
     * choices follow.
     */
    fun answer(text: String, index: Int = 0) = q(text).faAnswers[index].answer

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun message(): String = shadowOf(dialog()).message.toString()
}

class EditChecklistTest : EditorTest() {
    @Test
    fun job14EditFromDetailSavesAnswerAndMarksInProgress() {
        start()
        // With Global_Signatures off, the detail's edit button starts the editor directly.
        val detail = Robolectric.buildActivity(AssignmentDetailViewActivity::class.java,
            Intent(app, AssignmentDetailViewActivity::class.java).putExtra("AssignmentID", a.id)).setup().get()
        detail.buttonEditAssignmentDetail.performClick()
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(EditChecklistActivity::class.java.name, next.component!!.className)
        // The editor is built from the intent the detail fired, not from open's default.
        open(next)
        // Opening the editor puts the assignment in progress.
        assertEquals("inbearbeitung", FAAssignment().queryFirst { equalTo("id", a.id) }!!.state)
        click("Eingangsbereich sauber?", R.id.jaCheckBox)
        // Ticking yes stores "1".
        assertEquals("1", answer("Eingangsbereich sauber?"))
    }

    @Test
    fun job14GlobalSignatureAsksOnlyBeforeReplacingAnotherSignature() {
        // Logs in without start, so the global signature module stays on and editing passes
        // through the signature screen.
        login()
        a = newAssignment()
        // Each run drains old starts, goes detail, edit, global signature, signs, presses next and
        // opens the editor the signature screen fired.
        val edit = { expand: Boolean ->
            while (shadowOf(app).nextStartedActivity != null) continue
            val detail = detail(a)
            detail.click(R.id.buttonEditAssignmentDetail)
            val global = next(detail, GlobalSignatureActivity::class.java)
            global.sign(R.id.signaturePadGlobal)
            global.click(R.id.buttonNextCheckListGlobal)
            open(shadowOf(global).nextStartedActivity, expand)
        }
        edit(true)
        click("Eingangsbereich sauber?", R.id.jaCheckBox)
        assertEquals("1", answer("Eingangsbereich sauber?"))
        // The first signature replaces nothing, so no dialog appears and the answer is saved with
        // the signature file.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(File(q("Eingangsbereich sauber?").globalSignature).length() > 0)

        // Robolectric's graphics draw no strokes: the new signature differs by its pad, on a narrower screen
        RuntimeEnvironment.setQualifiers("+w360dp")
        edit(false)
        click("Eingangsbereich sauber?", R.id.noCheckBox)
        // With another signature on the question, changing its answer first asks to clear; No
        // keeps the stored "1".
        assertEquals(app.getString(R.string.checklist_alertBody_clear), message())
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("1", answer("Eingangsbereich sauber?"))
    }

    @Test
    fun job14EditRefusedWhenSentOrSigned() {
        start()
        // A sent assignment may not be edited again.
        a.state = "verschickt"
        a.createOrUpdate()
        val detail = Robolectric.buildActivity(AssignmentDetailViewActivity::class.java,
            Intent(app, AssignmentDetailViewActivity::class.java).putExtra("AssignmentID", a.id)).setup().get()
        detail.buttonEditAssignmentDetail.performClick()
        // The edit button starts nothing and shows the already-signed notice.
        assertNull(shadowOf(detail).nextStartedActivity)
        assertEquals(app.getString(R.string.checklist_is_already_signed), message())
    }

    @Test
    fun job14LockedQuestionIsNotChanged() {
        start()
        open()
        // Marked not editable and edited by another auditor; a tap leaves the answer empty and the
        // notice names that auditor.
        q("Eingangsbereich sauber?").apply { isEditable = false; auditorName = "auditor2" }.createOrUpdate()
        click("Eingangsbereich sauber?", R.id.jaCheckBox)
        assertEquals("", answer("Eingangsbereich sauber?"))
        assertEquals("die Frage ist nicht editable, edited von auditor2", message())
    }

    @Test
    fun job17YesNoAnswersAndDependencies() {
        start()
        open()
        // The temperature question only has a row while the entrance question is answered yes.
        assertFalse("Temperatur Kühlraum (°C)" in texts())
        click("Eingangsbereich sauber?", R.id.jaCheckBox)
        assertTrue("Temperatur Kühlraum (°C)" in texts())
        // Ticking yes a second time clears the answer to "" and hides the dependent row again.
        click("Eingangsbereich sauber?", R.id.jaCheckBox)
        assertEquals("", answer("Eingangsbereich sauber?"))
        assertFalse("Temperatur Kühlraum (°C)" in texts())

        // The emergency exit question is stored as "1"; not relevant gives "2" and no gives "0".
        // The defects question shows only on no.
        assertEquals("1", answer("Notausgang frei zugänglich?"))
        click("Notausgang frei zugänglich?", R.id.notRelevantCheckBox)
        assertEquals("2", answer("Notausgang frei zugänglich?"))
        assertFalse("Festgestellte Mängel" in texts())
        click("Notausgang frei zugänglich?", R.id.noCheckBox)
        assertEquals("0", answer("Notausgang frei zugänglich?"))
        assertTrue("Festgestellte Mängel" in texts())
    }

    @Test
    fun job17ChoiceAnswers() {
        start()
        open()
        click("Gesamtzustand", R.id.checkBoxAntwort)
        // Choice boxes store "1" at their answer index, the first box being answer 1.
        assertEquals("1", answer("Gesamtzustand", 1))
        click("Gesamtzustand", R.id.checkBoxAntwort, 2)
        // Overall condition takes one choice: picking the third clears the first, giving 0, 0, 1.
        assertEquals(listOf("0", "0", "1"), q("Gesamtzustand").faAnswers.drop(1).map { it.answer })
        click("Festgestellte Mängel", R.id.checkBoxAntwort)
        click("Festgestellte Mängel", R.id.checkBoxAntwort, 1)
        // Defects take several: the first two ticked both stay "1".
        assertEquals(listOf("1", "1", "0", "0"), q("Festgestellte Mängel").faAnswers.drop(1).map { it.answer })
    }

    @Test
    fun job17HeaderCollapses() {
        start()
        // Left collapsed, the header's questions have no rows until its button is clicked, and a
        // second click hides them again.
        open(expand = false)
        assertFalse("Eingangsbereich sauber?" in texts())
        click("Allgemeiner Zustand", R.id.collapseButton)
        assertTrue("Eingangsbereich sauber?" in texts())
        click("Allgemeiner Zustand", R.id.collapseButton)
        assertFalse("Eingangsbereich sauber?" in texts())
    }

    @Test
    fun job17LongPressShowsTranslation() {
        start()
        open()
        // The long click goes to the row holding the description; it shows the stored translation,
        // or the no-translation notice for a question without one.
        view("Gesamtzustand", R.id.questionDescriptionTextView).let { (it.parent as View).performLongClick() }
        assertEquals("Overall condition", message())
        view("Bemerkung der Filialleitung", R.id.questionDescriptionTextView).let { (it.parent as View).performLongClick() }
        assertEquals(app.getString(R.string.noTranslationAlert), message())
    }
}
