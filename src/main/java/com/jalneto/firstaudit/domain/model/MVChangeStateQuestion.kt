/*
 * Pairs an FAQuestion with a mutable QuestionStateType and an optional ViewType, which stays null
 * unless supplied.
 */
package com.jalneto.firstaudit.domain.model

import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

data class MVChangeStateQuestion(val faQuestion: FAQuestion, var state:QuestionStateType, var viewType : ViewType<*>? = null) {

}
