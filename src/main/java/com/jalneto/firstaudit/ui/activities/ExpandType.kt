/*
 * Selects whether the expanded editor changes a question's answer or its commentary.
 */
package com.jalneto.firstaudit.ui.activities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
enum class ExpandType: Parcelable {
    TEXT_QUESTION,
    COMMENTARY;
}
