package com.bitmovin.player.ads.schedule

import com.bitmovin.player.config.advertising.AdSourceType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Named after AdLoaderRouter, so messages logged here show that class as their source.
 */
private val logger: Logger = LoggerFactory.getLogger(AdLoaderRouter::class.java)
private val playerRouterLogger: Logger = LoggerFactory.getLogger(AdPlayerRouter::class.java)

internal fun getAdSourceType(scheduledAdItem: ScheduledAdItem): AdSourceType {
    // Throws if waterfallingIndex is outside sources; a null type counts as UNKNOWN and finds no
    // loader or player in the routers' maps.
    return scheduledAdItem.adItem.sources[scheduledAdItem.waterfallingIndex].type ?: AdSourceType.UNKNOWN
}

internal fun getLogger() = logger

internal fun getAdPlayerRouterLogger() = playerRouterLogger
