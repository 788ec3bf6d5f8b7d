/*
 * Holds a revisor's username, first name and last name from JSON, each defaulting to an empty
 * string.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CoRevisor(
    @SerializedName("username") val username: String = "",
    @SerializedName("firstname") val firstname: String = "",
    @SerializedName("lastname") val lastname: String = ""
)
