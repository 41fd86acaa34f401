package com.bitmovin.player.ads.schedule

/**
 * Plays due ads and controls the one playing.
 */
internal interface AdPlayer {
    fun load(scheduledAdItem: ScheduledAdItem)

    fun isAd(): Boolean

    fun play()

    fun pause()

    fun stop()

    fun release()
}
