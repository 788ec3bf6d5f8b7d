/*
 * Wraps an MVRevisor, the question id and the sort number as one adapter row. Its fixed layout id
 * makes EditChecklistAdapter build a RevisorViewHolder for it.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVRevisor
import com.jalneto.firstaudit.domain.model.QuestionStateType

/**
 * status is a var inside a data class, so changing it also changes equals and hashCode.
 */
data class RevisorViewType(
    private val model: MVRevisor,
    private val questionId: String,
    private val sortNumber: Int,
    override val margin: Int,
    override var status: QuestionStateType
) : ViewType<MVRevisor> {

    override fun data(): MVRevisor {
        return model
    }

    override fun questionID(): String {
        return questionId
    }

    override fun sortNumber(): Int {
        return sortNumber
    }

    override fun layoutId(): Int {
        return R.layout.question_revisor_raw
    }
}
