package com.bitmovin.player.config.track

import android.os.Parcel
import android.os.Parcelable

/**
 * Defines the roles of a media track.
 *
 * @property schemeIdUri A URI that identifies the scheme the role belongs to.
 * @property value The value of the role, e.g. `alternate`.
 * @property id Provides the ability to distinguish between multiple roles.
 */
data class MediaTrackRole(
    val schemeIdUri: String,
    val value: String? = null,
    val id: String? = null,
) : Parcelable {
    /**
     * 0 means the parcelled contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(schemeIdUri)
        parcel.writeString(value)
        parcel.writeString(id)
    }

    /**
     * Reads in write order: schemeIdUri, value, id. A null schemeIdUri becomes "" because the
     * property is non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readString(), parcel.readString())

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaTrackRole> {
            override fun createFromParcel(parcel: Parcel) = MediaTrackRole(parcel)

            override fun newArray(size: Int) = arrayOfNulls<MediaTrackRole>(size)
        }
    }
}
