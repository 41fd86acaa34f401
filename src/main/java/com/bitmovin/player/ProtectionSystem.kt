package com.bitmovin.player

import com.google.gson.annotations.SerializedName

/**
 * The DRM system a cast receiver is told to use, named as the receiver framework names it.
 */
enum class ProtectionSystem {
    @SerializedName("WIDEVINE")
    Widevine,

    @SerializedName("CLEARKEY")
    Clearkey,

    @SerializedName("PLAYREADY")
    Playready,
}
