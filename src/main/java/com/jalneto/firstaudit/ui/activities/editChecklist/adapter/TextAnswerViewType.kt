/*
 * Wraps an MVAnswer as a row that EditChecklistAdapter shows with TextAnswerViewHolder.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.QuestionStateType

/**
 * Equality covers every constructor value, status included, and status can change after
 * construction.
 */
data class TextAnswerViewType(
    private val answer: MVAnswer,
    private val questionId: String,
    private val sortNumber: Int,
    override val margin: Int,
    override var status: QuestionStateType,
) : ViewType<MVAnswer> {

    override fun data(): MVAnswer {
        return answer
    }

    override fun questionID(): String {
        return questionId
    }

    override fun sortNumber(): Int {
        return sortNumber
    }

    /**
     * This id selects TextAnswerViewHolder in the adapter's when block.
     */
    override fun layoutId(): Int {
        return R.layout.text_answer_row
    }
}
