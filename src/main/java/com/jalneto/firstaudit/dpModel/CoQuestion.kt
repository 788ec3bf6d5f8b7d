/*
 * Holds one audit question mapped from JSON by Gson, with each property bound to the key named in
 * its SerializedName annotation. Numeric flags such as required, photo_required and is_deficiency
 * stay raw integers. The three nullable edit and visibility flags are private and read through
 * Boolean getters that treat only 1 as true. Nested dependencies and answers map to CoDependency
 * and CoAnswer lists. The dropdown values list is private because the JSON may hold null there,
 * and its getter turns that into an empty list.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * auditorName: string
answers: array[object]
id: string
type: string
is_deficiency: int
commentary: string
photo_required: int
show_comment_field: int
show_photo_field: int
required: int
value_min: null
value_max: null
global_signature: string
infobox_url: string
is_editable: null
is_visible: null
is_visible_for_dependency: null
dependencies: array[object]
sortnumber: int
translation: string
dropdown_dataset_values: array[string]
 */
data class CoQuestion(
    @SerializedName("id") val id: String = "",
    @SerializedName("auditorName") val auditorName: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("commentary") val commentary: String = "",
    @SerializedName("translation") val translation: String = "",
    @SerializedName("sortnumber") val sortNumber: Int = 0,
    @SerializedName("required") val required: Int = 0,
    @SerializedName("photo_required") val photoRequired: Int = 0,
    @SerializedName("is_deficiency") val isDeficiency: Int = 0,
    @SerializedName("show_comment_field") val showCommentField: Int = 0,
    @SerializedName("show_photo_field") val showPhotoField: Int = 0,
    @SerializedName("global_signature") val globalSignature: String? = "",
    @SerializedName("infobox_url") val infoBoxUrl: String? = "",
    @SerializedName("value_min") val valueMin: Float? = 0f,
    @SerializedName("value_max") val valueMax: Float? = 0f,


    @SerializedName("is_editable") private val _is_editable: Int? = 0,
    @SerializedName("is_visible") private val _is_visible: Int? = 0,
    @SerializedName("is_visible_for_dependency") private val _is_visible_for_dependency: Int? = 0,
    @SerializedName("dependencies") val dependencies: List<CoDependency> = emptyList(),
    @SerializedName("answers") val answers: List<CoAnswer> = emptyList(),
    @SerializedName("dropdown_dataset_values") private val _dropdown_dataset_values: List<String>? = emptyList(),
) {
    /**
     * True only for an exact 1, so a JSON null, 0, 2 or -1 all give false.
     */
    val isEditable: Boolean
        get() = _is_editable != null && _is_editable == 1
    /**
     * Same equals-1 test as isEditable; a null value reads as hidden.
     */
    val isVisible: Boolean
        get() = _is_visible != null && _is_visible == 1
    /**
     * Read from its own key, independent of isVisible, with the same equals-1 test.
     */
    val isVisibleForDependency: Boolean
        get() = _is_visible_for_dependency != null && _is_visible_for_dependency == 1
    /**
     * Callers can iterate the result without a null check, even when the JSON holds null for
     * dropdown_dataset_values.
     */
    val dropdownDataSetValues: List<String>
        get() = _dropdown_dataset_values ?: emptyList()
}
