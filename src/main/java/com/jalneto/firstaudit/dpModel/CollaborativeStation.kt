/*
 * Describes one collaborative station read from JSON. The canRecreate and finished fields arrive
 * as integers and are kept private, and only canRecreate is exposed as a Boolean.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CollaborativeStation(
    @SerializedName("id") val id: Int,
    @SerializedName("state") val state: Int,
    @SerializedName("canRecreate") private val _canRecreate: Int = 0,
    @SerializedName("assignmentId") val assignmentId: String? = "",
    @SerializedName("auditor") val auditor: CoAuditor?,
    @SerializedName("oldAuditor") val oldAuditor: String?,
    @SerializedName("finished") private val _finished: Int,
    @SerializedName("lastupdate") val lastUpdate: String?,
    @SerializedName("finishedDate") val finishedDate: String?,
    @SerializedName("slugs") val slugs: List<Map<String, String>>
) {
    /**
     * True only when the raw value is exactly 1, so 0, 2 or the default of 0 all give false.
     */
    val canRecreate: Boolean get() = _canRecreate == 1
}
