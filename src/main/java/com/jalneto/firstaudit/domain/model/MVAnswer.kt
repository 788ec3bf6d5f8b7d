/*
 * Immutable parcelable record bundling an answer's id, text, name and type strings.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MVAnswer(val id: String, val answer: String, val name: String, val type: String) : Parcelable
