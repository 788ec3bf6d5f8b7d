/*
 * Turns edit-checklist screen requests into Android navigation by launching the expand-text,
 * barcode-scanner, photo-list and finish-checklist screens from the wrapped EditChecklistActivity
 * with Anko intent helpers. Each screen gets its identifiers as named intent extras. The
 * result-returning launches reuse the caller's request code so the activity can match the returned
 * result. Finishing a checklist opens the finish screen and then closes the editor.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.jalneto.firstaudit.ui.activities.BarcodeScannerActivity
import com.jalneto.firstaudit.ui.activities.ExpandText
import com.jalneto.firstaudit.ui.activities.ExpandTextActivity
import com.jalneto.firstaudit.ui.activities.ExpandType
import com.jalneto.firstaudit.ui.activities.FinishChecklistViewActivity
import com.jalneto.firstaudit.ui.activities.PhotoListViewActivity
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.YesNoNotRelevantAnswerViewType
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class EditChecklistRouter(private val activity: EditChecklistActivity) : EditChecklistContract.Router {

    override fun finish() {
        activity.finish()
    }

    override fun expandTextView(item: ViewType<*>, assignmentId: String, requestCode: Int) {
        // Only text, yes/no/not-relevant and utilities rows map to an ExpandText. Text rows expand
        // the question text and the other two expand a commentary. Only utilities rows pass their
        // data id, and any other row yields null.
        val expandTextView = when(item) {
            is TextAnswerViewType -> ExpandText(assignmentId, item.questionID(), null, ExpandType.TEXT_QUESTION)
            is YesNoNotRelevantAnswerViewType -> ExpandText(assignmentId, item.questionID(), null, ExpandType.COMMENTARY)
            is UtilitiesViewType -> ExpandText(assignmentId, item.questionID(), item.data().id, ExpandType.COMMENTARY)
            else -> null
        }
        // A null mapping launches nothing, so other row types are ignored without a message.
        expandTextView?.let {
            activity.startActivityForResult<ExpandTextActivity>(requestCode, Pair("expandText", it))
        }
    }

    override fun scanBarcode(questionId: String, answerId: String, requestCode: Int) {
        activity.startActivityForResult<BarcodeScannerActivity>(requestCode, Pair("questionId", questionId), Pair("answerId", answerId))
    }

    override fun tackImage(item: ViewType<*>, assignmentId: String, requestCode: Int) {
        activity.startActivityForResult<PhotoListViewActivity>(requestCode, Pair("questionId", item.questionID()), Pair("assignmentId", assignmentId))
    }

    override fun finishChecklist(assignmentId: String) {
        // The extra key here is "AssignmentID", not the "assignmentId" key used for photos, so the
        // finish screen must read this exact spelling.
        activity.startActivity<FinishChecklistViewActivity>(Pair("AssignmentID", assignmentId))
        finish()
    }
}
