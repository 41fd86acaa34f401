package com.bitmovin.player.service.network

import com.bitmovin.player.core.PlayerComponent2

/**
 * The player's network service; the player stops it when it is destroyed.
 */
interface NetworkService : PlayerComponent2
