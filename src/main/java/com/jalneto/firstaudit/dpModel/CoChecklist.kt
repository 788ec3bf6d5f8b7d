/*
 * Describes a checklist parsed from JSON: its name, its lock and revise-type codes, and optional
 * terms text. It also holds the lists of revisors and questions, which default to empty.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoChecklist(
    @SerializedName("name")
    val name: String = "",

    @SerializedName("locked")
    val locked: Int? = 0,

    @SerializedName("terms")
    val terms: String? = "",

    @SerializedName("revisetype")
    val revisetype: Int = 0,

    @SerializedName("revisors")
    val revisors: List<CoRevisor> = emptyList(),

    @SerializedName("questions")
    val questions: List<CoQuestion> = emptyList()
)
