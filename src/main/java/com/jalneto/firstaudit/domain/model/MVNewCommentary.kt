package com.jalneto.firstaudit.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * nuevo comentario de la auditoría
 */
@Parcelize
data class MVNewCommentary(val id: String, var commentary: String) : Parcelable
