package com.bitmovin.player.config.vr

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * VR settings of a source.
 */
@Parcelize
class VRConfiguration(var vrContentType: VRContentType = VRContentType.NONE) : Parcelable
