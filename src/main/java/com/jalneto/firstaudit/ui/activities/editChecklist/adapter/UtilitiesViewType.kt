/*
 * Pairs an MVUtilities model with its question id, sort position, indent margin and mutable
 * status, so the edit-checklist list can draw it with the utilities row layout.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVUtilities
import com.jalneto.firstaudit.domain.model.QuestionStateType

data class UtilitiesViewType(
    private val model: MVUtilities,
    private val questionId: String,
    private val sortNumber: Int,
    override val margin: Int,
    override var status: QuestionStateType

) : ViewType<MVUtilities> {

    override fun data() = model
    override fun questionID() = questionId
    override fun sortNumber() = sortNumber
    override fun layoutId(): Int = R.layout.question_utilities_row
}
