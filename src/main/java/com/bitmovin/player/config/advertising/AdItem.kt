package com.bitmovin.player.config.advertising

import android.os.Parcel
import android.os.Parcelable

/**
 * An ad slot: its [position] ("pre", "post", a time in seconds or a percentage) and the
 * sources tried in order until one loads.
 */
class AdItem(
    val position: String? = "pre",
    vararg val sources: AdSource,
) : Parcelable {
    /** Seconds of content the ad replaces; null replaces none. */
    var replaceContentDuration: Double? = null

    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        *parcel.createTypedArray(AdSource.CREATOR) ?: arrayOf(),
    ) {
        replaceContentDuration = parcel.readValue(Double::class.java.classLoader) as? Double
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(position)
        dest.writeTypedArray(sources, flags)
        dest.writeValue(replaceContentDuration)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdItem> = object : Parcelable.Creator<AdItem> {
            override fun createFromParcel(parcel: Parcel) = AdItem(parcel)
            override fun newArray(size: Int) = arrayOfNulls<AdItem>(size)
        }
    }
}
