/*
 * Two photo callbacks, delete and edit, each given the tapped View and its FAImage.
 */
package com.jalneto.firstaudit.ui.adapters

import android.view.View
import com.jalneto.firstaudit.dpModel.FAImage

interface DelegateDeletePhotoOnClickListener {
    fun deletePhotoOnClickListener(v: View, faImage: FAImage)
    fun editPhotoOnClickListener(v: View, faImage: FAImage)
}
