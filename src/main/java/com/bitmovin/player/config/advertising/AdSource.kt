package com.bitmovin.player.config.advertising

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One ad tag of an [AdItem]'s waterfall.
 */
@Parcelize
class AdSource(val type: AdSourceType?, val tag: String) : Parcelable
