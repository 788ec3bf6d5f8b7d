/*
 * Pairs a Tour with its list index, lock state and an optional bitmap.
 */
package com.jalneto.firstaudit.domain.model

import android.graphics.Bitmap

import com.jalneto.firstaudit.dpModel.Tour

data class DataSetModelView(
    val index: Int,
    val tour: Tour,
    val isLocked: Boolean,
    val bitmap: Bitmap? = null
)
