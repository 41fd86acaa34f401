/*
 * Forwards ad playback to players keyed by source type: load reaches only the player for the
 * item's current source type, while pause, play, stop and release reach every registered player.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.config.advertising.AdSourceType

internal class AdPlayerRouter(private val adPlayers: Map<AdSourceType, AdPlayer>) : AdPlayer {
    override fun load(scheduledAdItem: ScheduledAdItem) {
        val player = adPlayers[getAdSourceType(scheduledAdItem)]
        if (player != null) {
            player.load(scheduledAdItem)
        } else {
            getAdPlayerRouterLogger().error("no ad player registered for ad type ${getAdSourceType(scheduledAdItem)}")
        }
    }

    override fun isAd(): Boolean {
        // Reports an ad while any registered player is in one; an empty map gives false.
        return adPlayers.values.any { it.isAd() }
    }

    override fun pause() {
        adPlayers.values.forEach { it.pause() }
    }

    override fun play() {
        adPlayers.values.forEach { it.play() }
    }

    override fun release() {
        adPlayers.values.forEach { it.release() }
    }

    override fun stop() {
        adPlayers.values.forEach { it.stop() }
    }
}
