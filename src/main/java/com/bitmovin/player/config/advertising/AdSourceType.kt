/*
 * Lists the ad source kinds; Gson maps each one to a lowercase JSON string, and the enum can
 * travel in an Android Parcel.
 */
package com.bitmovin.player.config.advertising

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
enum class AdSourceType : Parcelable {
    /**
     * JSON input must use these serialized names, not the uppercase constant names.
     */
    @SerializedName("ima")
    IMA,
    @SerializedName("unknown")
    UNKNOWN,
    @SerializedName("progressive")
    PROGRESSIVE
}
