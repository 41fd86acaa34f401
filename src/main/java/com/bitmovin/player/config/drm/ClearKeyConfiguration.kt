/*
 * Sets up ClearKey DRM from key entries, with no license URL and the ClearKey UUID.
 */
package com.bitmovin.player.config.drm

import android.os.Build

import androidx.annotation.RequiresApi

import kotlinx.android.parcel.Parcelize

/**
 * Configuration for the ClearKey DRM system.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
@Parcelize
class ClearKeyConfiguration(vararg val entries: ClearKeyConfigurationEntry)
    : DRMConfiguration(null, DRMSystems.CLEARKEY_UUID) {

    /**
     * Wraps one key and its optional kid as a single entry.
     */
    constructor(key: String, kid: String? = null) : this(ClearKeyConfigurationEntry(key, kid))

}
