/*
 * Holds one answer with its reviewer details and images, which Gson maps from JSON keys.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoAnswer(
    @SerializedName("id") val id: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("answer") val answer: String? = "",
    @SerializedName("revisor_username") val revisorUsername: String = "",
    @SerializedName("revisor_end_date") val revisorEndDate: String = "",
    @SerializedName("images") val images: List<CoImage> = emptyList()
)
