/*
 * Ties a DRMConfiguration to the Widevine system UUID and lets it cross Android parcels; the
 * parcel constructor leaves all reading to the DRMConfiguration parent.
 */
package com.bitmovin.player.config.drm

import android.os.Parcel
import android.os.Parcelable

/**
 * Configuration for the Widevine DRM system.
 */
class WidevineConfiguration : DRMConfiguration {
    /**
     * Callers give only the licence URL; the system UUID is always Widevine's.
     */
    constructor(licenseUrl: String?) : super(licenseUrl, UUID)

    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val UUID: java.util.UUID = DRMSystems.WIDEVINE_UUID

        @JvmField
        val CREATOR: Parcelable.Creator<WidevineConfiguration> = object : Parcelable.Creator<WidevineConfiguration> {
            override fun createFromParcel(parcel: Parcel) = WidevineConfiguration(parcel)
            override fun newArray(size: Int) = arrayOfNulls<WidevineConfiguration>(size)
        }
    }
}
