/*
 * Parcelable, fully mutable revisor record; fullName defaults to empty yet accepts null, and the
 * end date defaults to null.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.Date

@Parcelize
data class MVRevisor(var fullName: String? = "", var revisorEndDate: Date? = null,
                     var isRevisorRequired: Boolean = false
) : Parcelable
