/*
 * Models a checklist that Gson reads from JSON. Its nullable private fields receive the keys, and
 * each public getter replaces a null with a fixed default.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class Checklist(
    val name: String = "",
    val questions: List<Question>,
    @SerializedName("checklistId") private val _checklistId : Int? = -1,
    @SerializedName("locked") private val _locked : Int? = 0,
    @SerializedName("terms") private val _terms : String? = "",
    @SerializedName("revisetype") private val _revisetype : String? = "",
    @SerializedName("revisors") private val _revisors : List<Revisor>? = emptyList()
) {
    /**
     * When JSON gives null for a key, the field holds null, so the getter falls back to a default.
     * For example, a null checklistId reads as -1.
     */
    val checklistId: Int
        get() = _checklistId ?: -1
    val locked: Int
        get() = _locked ?: 0
    val terms: String
        get() = _terms ?: ""
    val reviseType: String
        get() = _revisetype ?: ""
    val revisors: List<Revisor>
        get() = _revisors ?: emptyList()
}
