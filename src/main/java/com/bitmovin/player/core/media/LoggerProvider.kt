package com.bitmovin.player.core.media

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The player's media service: its playback control. */
internal typealias MediaService = PlaybackControl

/**
 * Supplies the SLF4J logger of [MediaService].
 */
internal class LoggerProvider private constructor() : () -> Logger {
    /**
     * Each call asks LoggerFactory again; the single instance caches no logger.
     */
    override fun invoke(): Logger = LoggerFactory.getLogger(MediaService::class.java)

    companion object {
        val instance = LoggerProvider()
    }
}
