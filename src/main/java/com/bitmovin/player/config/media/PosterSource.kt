package com.bitmovin.player.config.media

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The poster image shown before playback.
 */
@Parcelize
class PosterSource(val url: String) : Parcelable
