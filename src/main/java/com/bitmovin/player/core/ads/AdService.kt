package com.bitmovin.player.core.ads

import com.bitmovin.player.core.PlayerComponent2

/**
 * The player's ads service; the player stops it when it is destroyed.
 */
interface AdService : PlayerComponent2
