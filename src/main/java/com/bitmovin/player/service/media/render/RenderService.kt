package com.bitmovin.player.service.media.render

import com.bitmovin.player.core.PlayerComponent2

/**
 * The player's rendering service; the player stops it when it is destroyed.
 */
interface RenderService : PlayerComponent2
