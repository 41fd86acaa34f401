package com.bitmovin.player.config.media

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * How the items of a source configuration are played.
 */
@Parcelize
enum class PlaybackType : Parcelable {
    SEQUENTIAL,
}
