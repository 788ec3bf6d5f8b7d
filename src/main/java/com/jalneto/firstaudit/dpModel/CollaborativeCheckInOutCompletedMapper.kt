/*
 * Holds the JSON reply for a completed collaborative check-in or check-out, with a success flag,
 * error text, a status code, the auditor and the assignment id.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CollaborativeCheckInOutCompletedMapper(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("error") val error: String = "",
    @SerializedName("statusCode") val statusCode: Int,
    @SerializedName("auditor") val auditor: String = "",
    @SerializedName("assignmentId") val assignmentId: String = ""
)
