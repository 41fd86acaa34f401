package com.bitmovin.player.offline

import com.bitmovin.player.config.Configuration
import kotlinx.android.parcel.Parcelize

/**
 * Configuration subclass used to provide offline tweaks.
 */
@Parcelize
class OfflineTweaksConfiguration @JvmOverloads constructor(
    val shouldAutomaticallyHandleDrmLicenses: Boolean = true,
) : Configuration()
