/*
 * Wraps an MVAnswer as a row that EditChecklistAdapter shows with SingleMultipleAnswerViewHolder.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.QuestionStateType

data class SingleMultipleAnswerViewType(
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
     * TextAnswerViewType wraps the same MVAnswer type, so this layout id alone decides which
     * holder binds the answer.
     */
    override fun layoutId(): Int {
        return R.layout.question_multiple_singel_answer_row
    }
}
