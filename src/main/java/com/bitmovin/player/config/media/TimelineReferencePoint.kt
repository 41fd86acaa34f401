package com.bitmovin.player.config.media

import com.google.gson.annotations.SerializedName

/**
 * The point of the timeline a start offset is measured from.
 */
enum class TimelineReferencePoint {
    @SerializedName("start")
    Start,

    @SerializedName("end")
    End,
}
