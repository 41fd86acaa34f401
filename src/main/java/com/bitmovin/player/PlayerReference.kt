package com.bitmovin.player

/**
 * The player a cast session belongs to.
 */
internal class PlayerReference(val player: com.bitmovin.player.api.PlayerAPI)
