package com.bitmovin.player.config.media

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A progressive media file.
 */
@Parcelize
class ProgressiveSource(val url: String) : Parcelable
