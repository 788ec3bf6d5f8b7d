/*
 * Gson-mapped email text whose getters turn a missing or null body and subject into empty strings.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class Email(
    @SerializedName("body") private val _body: String? = "",
    @SerializedName("subject") private val _subject: String? = ""
) {

    val emailBody: String
        get() = _body ?: ""

    val emailSubject: String
        get() = _subject ?: ""
}
