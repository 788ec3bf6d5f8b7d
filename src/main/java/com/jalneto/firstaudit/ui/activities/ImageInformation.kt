package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAImage

/**
 * A photo waiting for upload: fileName is the upload name without extension, faQuestionId the
 * question it belongs to.
 */
data class ImageInformation(val faImage: FAImage, val fileName: String, val faQuestionId: String)
