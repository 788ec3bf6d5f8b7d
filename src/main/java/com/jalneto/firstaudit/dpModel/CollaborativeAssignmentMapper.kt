/*
 * Holds the JSON reply about one collaborative assignment: a success flag, error text, a status
 * code, the auditor, and an assignment that may be null.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CollaborativeAssignmentMapper(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("error") val error: String = "",
    @SerializedName("statusCode") val statusCode: Int,
    @SerializedName("auditor") val auditor: String,
    @SerializedName("assignment") val assignment: CoAssignment?
)
