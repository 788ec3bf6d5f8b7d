/*
 * Wraps one MVQuestionDescription as a list row: data returns the model, questionID and sortNumber
 * return the constructor values, and layoutId names the description layout. As a data class, two
 * rows with equal model, id, margin, sortNumber and status compare equal.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVQuestionDescription
import com.jalneto.firstaudit.domain.model.QuestionStateType

/**
 * The question text row (question_description_row). Unlike the other rows, margin comes before
 * sortNumber.
 */
data class QuestionDescriptionViewType(
    private val model: MVQuestionDescription,
    private val questionId: String,
    override val margin: Int,
    private val sortNumber: Int,
    override var status: QuestionStateType
) : ViewType<MVQuestionDescription> {

    override fun data(): MVQuestionDescription {
        return model
    }

    override fun questionID(): String {
        return questionId
    }

    override fun sortNumber(): Int {
        return sortNumber
    }

    override fun layoutId(): Int {
        return R.layout.question_description_row
    }
}
