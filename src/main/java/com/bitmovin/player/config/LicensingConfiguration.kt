package com.bitmovin.player.config

import kotlinx.android.parcel.Parcelize

/**
 * Licensing options.
 */
@Parcelize
class LicensingConfiguration(
    /** Delay in milliseconds before the licence request is sent. */
    var delay: Int = 0,
) : Configuration()
