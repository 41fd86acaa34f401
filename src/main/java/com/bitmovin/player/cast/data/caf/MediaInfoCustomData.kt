/*
 * Wraps one optional CafDrmConfig, so the drm field may be null.
 */
package com.bitmovin.player.cast.data.caf

data class MediaInfoCustomData(
    val drm: CafDrmConfig?,
)
