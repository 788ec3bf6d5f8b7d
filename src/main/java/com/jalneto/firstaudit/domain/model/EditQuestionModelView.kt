/*
 * Holds the editing state of one checklist item: type, text, question and answer, change state,
 * required flag, captured bitmap, margin and visibility.
 */
package com.jalneto.firstaudit.domain.model

import android.graphics.Bitmap

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAQuestion

data class EditQuestionModelView (
    val questionType: QuestionType = QuestionType.QUESTION,
    val questionText: String = "",
    var question: FAQuestion? = null,
    var answer: FAAnswer? = null,
    var stateType: QuestionStateType = QuestionStateType.NoChange,
    var isRequired: Boolean = false,
    var tackedImageBitmap: Bitmap? = null,
    var viewMargin: Int = App.instance!!.resources.getDimensionPixelSize(R.dimen.checklistItemMargin),
    var isVisible: Boolean = true
)
