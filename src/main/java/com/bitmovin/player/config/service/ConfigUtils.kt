package com.bitmovin.player.config.service

import android.content.Context
import android.content.pm.PackageManager
import com.bitmovin.player.api.event.data.ConfigurationUpdatedEvent
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.core.events.EventEmitter

internal object ConfigUtils {
    private const val PLAYER_KEY_META_DATA = "BITMOVIN_PLAYER_LICENSE_KEY"

    /**
     * Tells the listeners that the configuration changed.
     */
    fun notifyConfigChange(configuration: PlayerConfiguration, eventEmitter: EventEmitter) {
        eventEmitter.dispatchEvent(ConfigurationUpdatedEvent(configuration))
    }

    /**
     * The player key the app declares in its manifest's application meta-data, or null.
     */
    fun defaultKey(context: Context): String? = try {
        context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(PLAYER_KEY_META_DATA)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
