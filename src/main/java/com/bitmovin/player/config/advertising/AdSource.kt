/*
 * Carries one ad tag and its source type through Android parcels: writeToParcel writes the type
 * and then the tag, and the private parcel constructor reads them back in that order.
 */
package com.bitmovin.player.config.advertising

import android.os.Parcel
import android.os.Parcelable

/**
 * One ad tag of an [AdItem]'s waterfall.
 */
class AdSource(val type: AdSourceType?, val tag: String) : Parcelable {
    /**
     * The tag is non-null, so a null string read from the parcel becomes an empty tag.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable<AdSourceType>(AdSourceType::class.java.classLoader),
        parcel.readString() ?: "",
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(type, flags)
        dest.writeString(tag)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdSource> = object : Parcelable.Creator<AdSource> {
            override fun createFromParcel(parcel: Parcel) = AdSource(parcel)
            override fun newArray(size: Int) = arrayOfNulls<AdSource>(size)
        }
    }
}
