/*
 * Pairs an FAImage with an optional thumbnail bitmap that can be replaced.
 */
package com.jalneto.firstaudit.domain.model

import android.graphics.Bitmap

import com.jalneto.firstaudit.dpModel.FAImage

data class PhotoModelView(
    val faImage: FAImage,
    var thumbnail: Bitmap?
)
