/*
 * Holds one assignment parsed from JSON by Gson, with each property bound to the key named in its
 * SerializedName annotation. It nests the assignment's slugs and its checklist, which in turn
 * carries revisors and questions. Two integer flags from the payload are kept private and exposed
 * as Boolean properties computed on every read.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoAssignment(
    @SerializedName("id")
    val id: String = "",

    @SerializedName("type")
    val type: Int = 0,

    @SerializedName("name")
    val name: String = "",

    @SerializedName("state")
    val state: Int = 0,

    @SerializedName("signature1")
    val signature1: String = "",

    @SerializedName("signature2")
    val signature2: String = "",

    @SerializedName("mangel")
    val mangel: Int = 0,

    @SerializedName("is_signed")
    val isSigned: Int = 0,

    @SerializedName("day_of_service")
    val dayOfService: String? = "",

    @SerializedName("checklist_id")
    val checklistId: Int = 0,

    @SerializedName("created_at")
    val createdAt: String,

    @SerializedName("contact_name")
    val contactName: String = "",

    @SerializedName("contact_header")
    val contactHeader: String = "",

    @SerializedName("email_header")
    val emailHeader: String = "",

    @SerializedName("emailcc_header") // CC e-mail
    val emailccHeader: String = "",

    @SerializedName("tourdata_id")
    val tourDataId: Int? = 0,

    //Assignment Flags
    //--------------------------------------------------
    @SerializedName("canFinish")
    private val _canFinish: Int? = 0,

    @SerializedName("canRecreate")
    private val _canRecreate: Int? = 0,
    //--------------------------------------------------

    @SerializedName("slugs")
    val slugs: List<CoSlug> = emptyList(),

    @SerializedName("checklist")
    val checklist: CoChecklist

) {
    /**
     * True only when the payload value is exactly 1. A missing or null value, 0, or any other
     * number such as 2 yields false.
     */
    val canFinish: Boolean
        get() = _canFinish != null && _canFinish == 1

    /**
     * Follows the same rule as canFinish, applied to the recreate flag.
     */
    val canRecreate: Boolean
        get() = _canRecreate != null && _canRecreate == 1
}
