/*
 * Factory functions for ad loaders: createAdLoader passes the context, event emitter,
 * configuration, time service and optional display container to a new ImaAdLoader, and
 * createDefaultAdLoader returns a DefaultAdLoader built without arguments.
 */
package com.bitmovin.player.ads.schedule

import android.content.Context
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.cast.timing.TimeService
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer

internal fun createAdLoader(
    context: Context,
    eventEmitter: EventEmitter,
    configService: ConfigurationSource,
    timeService: TimeService,
    adDisplayContainer: AdDisplayContainer?,
): AdLoader {
    return ImaAdLoader(context, eventEmitter, configService, timeService, adDisplayContainer)
}

internal fun createDefaultAdLoader(): DefaultAdLoader {
    return DefaultAdLoader()
}
