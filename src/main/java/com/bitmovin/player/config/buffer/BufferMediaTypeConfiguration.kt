/*
 * Holds a forward buffer duration and carries it through Android Parcels by writing one
 * type-tagged value, which the parcel constructor, reached through CREATOR, reads back.
 */
package com.bitmovin.player.config.buffer

import android.os.Parcel
import android.os.Parcelable

import com.bitmovin.player.config.Configuration

@Suppress("KDocMissingDocumentation")
class BufferMediaTypeConfiguration() : Configuration() {
    var forwardDuration: Double? = 50.0

    constructor(parcel: Parcel) : this() {
        // The parcel value replaces the 50.0 default, so a null that was written comes back as
        // null; the safe cast also gives null for any value that is not a Double.
        forwardDuration = parcel.readValue(Double::class.java.classLoader) as? Double
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(forwardDuration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BufferMediaTypeConfiguration> = object : Parcelable.Creator<BufferMediaTypeConfiguration> {
            override fun createFromParcel(parcel: Parcel): BufferMediaTypeConfiguration {
                return BufferMediaTypeConfiguration(parcel)
            }

            override fun newArray(size: Int): Array<BufferMediaTypeConfiguration?> {
                return arrayOfNulls(size)
            }
        }
    }
}
