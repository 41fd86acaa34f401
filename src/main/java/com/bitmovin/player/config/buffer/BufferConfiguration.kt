/*
 * Wraps one optional buffer setting shared by audio and video and carries it through Android
 * Parcels: writeToParcel stores it as a single nested parcelable, and the parcel constructor,
 * reached through CREATOR, reads it back from that same slot.
 */
package com.bitmovin.player.config.buffer

import android.os.Parcel
import android.os.Parcelable

import com.bitmovin.player.config.Configuration

@Suppress("KDocMissingDocumentation")
class BufferConfiguration() : Configuration() {
    var audioAndVideo: BufferMediaTypeConfiguration? = null

    constructor(parcel: Parcel) : this() {
        audioAndVideo = parcel.readParcelable(BufferMediaTypeConfiguration::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(audioAndVideo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Exposed as a static field because Android looks up CREATOR by name when unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BufferConfiguration> = object : Parcelable.Creator<BufferConfiguration> {
            override fun createFromParcel(parcel: Parcel): BufferConfiguration {
                return BufferConfiguration(parcel)
            }

            override fun newArray(size: Int): Array<BufferConfiguration?> {
                return arrayOfNulls(size)
            }
        }
    }
}
