/*
 * Holds a reviser's first, last and user names as read by Gson from the named JSON keys. Each
 * getter turns a null value into an empty string.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class Revisor(
    @SerializedName("firstname")
    private val _firstname: String? = "",
    @SerializedName("lastname")
    private val _lastname: String? = "",
    @SerializedName("username")
    private val _username: String? = ""
) {
    val firstName: String get() {
        return _firstname ?: ""
    }

    val lastName: String get() {
        return _lastname ?: ""
    }

    val userName: String get() {
        return _username ?: ""
    }
}
