/*
 * Parcelable display details for a question, where only isIconVisible and isRequired can change
 * after construction.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The fields type, isVisible and translation have no defaults, so every caller must pass them.
 */
@Parcelize
data class MVQuestionDescription(val description:String = "",
                                 var isIconVisible: Boolean = false,
                                 val type:String,
                                 val isVisible: Boolean,
                                 val translation: String,
                                 var isRequired: Boolean = false) : Parcelable
