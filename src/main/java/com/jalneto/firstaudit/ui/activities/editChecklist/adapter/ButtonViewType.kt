package com.jalneto.firstaudit.ui.activities.editChecklist.adapter

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.QuestionStateType

/**
 * The add-question button at the end of the list; it belongs to no question.
 */
class ButtonViewType : ViewType<Unit> {
    override val margin: Int = 0
    override var status: QuestionStateType = QuestionStateType.NoChange

    override fun data() {}

    override fun questionID(): String {
        return "ButtonViewType"
    }

    override fun layoutId(): Int {
        return R.layout.begehungs_fragen_button_layout
    }
}
