/*
 * Pairs a connection code with its dependency items, which default to an empty list.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoDependency(
    @SerializedName("connection")
    val connection: Int,

    @SerializedName("items")
    val items: List<CoDependencyItem> = emptyList()
)
