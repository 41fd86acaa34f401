/*
 * Holds a start offset and its timeline reference point, parcelable between Android components.
 */
package com.bitmovin.player.config.media

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SourceOptions(
    var startOffset: Double = 0.0,
    var startOffsetTimelineReference: TimelineReferencePoint? = null
) : Parcelable
