/*
 * Pairs a slug with its display name and a showOrder that defaults to zero.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoSlug(
    @SerializedName("slug") val slug: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("showOrder") val showOrder: Int = 0
)
