package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * connection: int
target_question_sortnumber: int
answers: array[string]
value: string
negative: int
sortnumber: int
 */
data class CoDependencyItem(
    @SerializedName("connection") val connection: Int = 0,
    @SerializedName("target_question_sortnumber") val targetQuestionSortnumber: Int = 0,
    @SerializedName("answers") val answers: List<String> = emptyList(),
    @SerializedName("value") val value: String = "",
    @SerializedName("negative") val negative: Int = 0,
    @SerializedName("sortnumber") val sortnumber: Int = 0,
)
