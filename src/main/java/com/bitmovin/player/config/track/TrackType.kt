/*
 * Names the kind of a track as a parcelable enum.
 */
package com.bitmovin.player.config.track

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Kind of a track.
 */
@Parcelize
enum class TrackType : Parcelable {
    AUDIO,
    TEXT,
    THUMBNAIL,
}
