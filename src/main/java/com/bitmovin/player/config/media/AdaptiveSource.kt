package com.bitmovin.player.config.media

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The manifest of an adaptive (DASH, HLS or Smooth) stream.
 */
@Parcelize
class AdaptiveSource(val url: String, val type: MediaSourceType) : Parcelable
