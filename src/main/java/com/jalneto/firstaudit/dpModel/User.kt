/*
 * Holds one user's profile fields, read from JSON by Gson.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class User(
    val username: String = "",
    val firstname: String = "",
    val lastname: String = "",
    val email: String = "",

    @SerializedName("file_url")
    private val _fileUrl: String? = "",
){
    /**
     * Gson can store null in the backing field despite its default, so this falls back to an empty
     * string.
     */
    val fileUrl: String
        get() = _fileUrl ?: ""
}
