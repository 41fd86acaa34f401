package com.bitmovin.player.offline

/**
 * Remaining time, in seconds, of an offline DRM licence and of playback under it.
 */
class DrmLicenseInformation(val licenseDuration: Long, val playbackDuration: Long)
