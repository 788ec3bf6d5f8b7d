/*
 * Holds one item's flags, info text, commentary and image count, and makes it Parcelable:
 * writeToParcel flattens the eight fields in constructor order, and the nested Creator, exposed as
 * CREATOR, rebuilds them in that same order.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcel
import android.os.Parcelable

data class MVUtilities(
    val id: String,
    var haveCommentary : Boolean,
    val haveImage : Boolean,
    val haveDelete: Boolean,
    val infoBox: String,
    val commentary: String,
    val imageCount:Int,
    var isRequiredPhoto: Boolean) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Booleans are written as 1 or 0, and the reader treats any nonzero int as true, so the
        // field order here must match the read side exactly.
        parcel.writeInt(if(haveCommentary)1 else 0)
        parcel.writeInt(if(haveImage)1 else 0)
        parcel.writeInt(if(haveDelete)1 else 0)
        parcel.writeString(infoBox)
        parcel.writeString(commentary)
        parcel.writeInt(imageCount)
        parcel.writeInt(if(isRequiredPhoto)1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<MVUtilities> {
        override fun createFromParcel(parcel: Parcel): MVUtilities {
            // Reads must follow the write order; a null string in the parcel makes the !! reads
            // throw.
            return MVUtilities(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<MVUtilities?>? {
            return arrayOfNulls<MVUtilities>(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MVUtilities> = Creator()
    }

}
