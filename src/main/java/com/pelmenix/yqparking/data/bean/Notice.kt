/*
 * Carries a notice between Android components as a Parcelable. writeToParcel writes the five
 * fields in declaration order, and CREATOR reads them back in that same order, so the two must
 * change together.
 */
package com.pelmenix.yqparking.data.bean

import android.os.Parcel
import android.os.Parcelable

data class Notice(val msgId: String,  val timeMillions: Long,  val messageType: String?,  val showType: String?,  val templateJson: String?) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Notice> {
            override fun createFromParcel(parcel: Parcel): Notice {
                // msgId is non-null, so a null string read first fails here with a
                // NullPointerException.
                return Notice(
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Notice?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(msgId)
        parcel.writeLong(timeMillions)
        parcel.writeString(messageType)
        parcel.writeString(showType)
        parcel.writeString(templateJson)
    }
}
