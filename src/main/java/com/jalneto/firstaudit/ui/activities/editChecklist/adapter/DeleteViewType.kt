/*
 * Marker row type that carries only a question id: data and questionID both return it, status
 * starts as Deleted and margin is zero. It reports the question header layout as its layout id.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.QuestionStateType

/**
 * Never shown: marks that every row of questionId leaves the list.
 */
data class DeleteViewType(private val questionId: String) : ViewType<String> {
    override val margin: Int = 0
    override var status: QuestionStateType = QuestionStateType.Deleted

    override fun data(): String {
        return questionId
    }

    override fun questionID(): String {
        return questionId
    }

    override fun layoutId(): Int {
        return R.layout.question_header_row
    }
}
