/*
 * Holds the JSON station-list reply: a success flag, error text, a status code, and the stations,
 * which default to an empty list.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CollaborativeStationsMapper(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String,
    @SerializedName("statusCode") val statusCode: Int,
    @SerializedName("stations") val stations: List<CollaborativeStation> = emptyList()
)
