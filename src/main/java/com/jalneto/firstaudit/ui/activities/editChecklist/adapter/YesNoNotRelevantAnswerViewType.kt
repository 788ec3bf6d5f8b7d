/*
 * Pairs an MVAnswer with its question id, sort position, indent margin and mutable status, so the
 * edit-checklist list can draw it with the yes/no/not-relevant row layout.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.QuestionStateType

data class YesNoNotRelevantAnswerViewType(
    private val answer: MVAnswer,
    private val questionId: String,
    private val sortNumber: Int,
    override val margin: Int,
    override var status: QuestionStateType

) : ViewType<MVAnswer> {

    override fun data() = answer
    override fun questionID() = questionId
    override fun sortNumber() = sortNumber
    override fun layoutId(): Int = R.layout.yes_no_not_relevant_row
}
