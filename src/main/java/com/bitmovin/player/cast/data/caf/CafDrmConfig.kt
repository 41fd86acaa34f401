/*
 * Bundles a protection system, license URL and optional headers into one immutable value.
 */
package com.bitmovin.player.cast.data.caf

import com.bitmovin.player.ProtectionSystem

data class CafDrmConfig(
    val protectionSystem: ProtectionSystem,
    val licenseUrl: String,
    val headers: Map<String, String>?,
)
