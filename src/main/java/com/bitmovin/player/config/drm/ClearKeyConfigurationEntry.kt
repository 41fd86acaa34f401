/*
 * Pairs a ClearKey key with an optional kid; @Parcelize generates its Parcel handling.
 */
package com.bitmovin.player.config.drm

import android.os.Build
import android.os.Parcelable

import androidx.annotation.RequiresApi

import kotlinx.android.parcel.Parcelize

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
@Parcelize
class ClearKeyConfigurationEntry(val key: String, val kid: String? = null) : Parcelable
