package com.bitmovin.player.config.advertising

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * An ad slot: its [position] ("pre", "post", a time in seconds or a percentage) and the
 * sources tried in order until one loads.
 */
@Parcelize
class AdItem(
    val position: String? = "pre",
    vararg val sources: AdSource,
) : Parcelable {
    /** Seconds of content the ad replaces; null replaces none. */
    @kotlinx.android.parcel.IgnoredOnParcel
    var replaceContentDuration: Double? = null
}
