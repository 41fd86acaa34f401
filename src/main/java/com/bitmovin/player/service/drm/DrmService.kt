package com.bitmovin.player.service.drm

import com.bitmovin.player.core.PlayerComponent2

/**
 * The player's DRM service; the player stops it when it is destroyed.
 */
interface DrmService : PlayerComponent2
