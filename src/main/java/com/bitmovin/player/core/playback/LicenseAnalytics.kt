package com.bitmovin.player.core.playback

import com.google.gson.annotations.SerializedName

/**
 * The values a licence request carries: the player key, the domain (the app's package) and the
 * player version.
 */
class LicenseAnalytics {
    @SerializedName("key") var sourceTag: String? = null
    @SerializedName("domain") var label: String? = null
    @SerializedName("version") var version: String? = null
}
