package com.bitmovin.player.service.media.overlay

import com.bitmovin.player.core.PlayerComponent2

/**
 * The player's overlays service; the player stops it when it is destroyed.
 */
interface OverlayService : PlayerComponent2
