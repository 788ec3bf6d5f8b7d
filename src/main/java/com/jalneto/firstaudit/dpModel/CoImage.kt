/*
 * Holds one image record mapped from JSON by Gson: an id, a URL and an edit flag kept as a
 * nullable integer.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * id: string
imageUrl: string
is_editable: null
 */
data class CoImage(
    @SerializedName("id") val id: String = "",
    @SerializedName("imageUrl") val imageUrl: String = "",
    @SerializedName("is_editable") private val _is_editable: Int? = 0,
) {
    /**
     * Null, 0 or any number other than 1 reads as false.
     */
    val isEditable: Boolean
        get() = _is_editable != null && _is_editable == 1
}
