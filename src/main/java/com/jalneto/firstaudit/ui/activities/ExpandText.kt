/*
 * Parcelable data class holding assignment, question and optional commentary ids plus an
 * ExpandType.
 */
package com.jalneto.firstaudit.ui.activities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ExpandText(
    val assignmentId: String,
    val questionId: String,
    val commentaryId: String? = null,
    val type: ExpandType
): Parcelable
