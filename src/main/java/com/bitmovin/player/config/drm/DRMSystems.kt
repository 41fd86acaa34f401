package com.bitmovin.player.config.drm

import com.google.android.exoplayer2.C
import java.util.UUID

/**
 * UUIDs of the supported DRM systems.
 */
object DRMSystems {
    @JvmField
    val WIDEVINE_UUID: UUID = C.WIDEVINE_UUID

    @JvmField
    val CLEARKEY_UUID: UUID = C.CLEARKEY_UUID
}
