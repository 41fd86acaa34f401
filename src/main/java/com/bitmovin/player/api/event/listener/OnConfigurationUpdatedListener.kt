package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.ConfigurationUpdatedEvent

/**
 * Listens for [ConfigurationUpdatedEvent].
 */
fun interface OnConfigurationUpdatedListener : EventListener<ConfigurationUpdatedEvent> {
    fun onConfigurationUpdated(event: ConfigurationUpdatedEvent)
}
