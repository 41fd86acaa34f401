package com.bitmovin.player.cast.remote

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The logger of the cast channel.
 */
internal object CastMessengerLogger {
    fun logger(): Logger = LoggerFactory.getLogger(CastMessenger::class.java)
}
