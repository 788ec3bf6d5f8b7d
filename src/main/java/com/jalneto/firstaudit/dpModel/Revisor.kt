package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

/**
 * Null names from JSON come back as empty strings, so these getters never return null.
 */
data class Revisor(
    @SerializedName("firstname")
    private val _firstname: String? = "",
    @SerializedName("lastname")
    private val _lastname: String? = "",
    @SerializedName("username")
    private val _username: String? = ""
) {
    fun getFirstName(): String {
        return _firstname ?: ""
    }

    fun getLastName(): String {
        return _lastname ?: ""
    }

    fun getUserName(): String {
        return _username ?: ""
    }
}
