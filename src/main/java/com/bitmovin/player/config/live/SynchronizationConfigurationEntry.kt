package com.bitmovin.player.config.live

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A time source (URL) that the live clock is synchronized with.
 */
@Parcelize
class SynchronizationConfigurationEntry(val source: String) : Parcelable
