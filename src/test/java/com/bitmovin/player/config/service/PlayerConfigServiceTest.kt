/*
 * Checks that PlayerConfigService emits a ConfigurationUpdatedEvent for each change. One change
 * replaces the whole configuration, and the other sets only its source configuration. Every event
 * carries the same configuration object the service holds.
 */
package com.bitmovin.player.config.service

import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.bitmovin.player.api.event.data.ConfigurationUpdatedEvent
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.core.events.PlayerEventEmitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerConfigServiceTest {
    @Test
    fun changingTheConfigurationDispatchesConfigurationUpdated() {
        val emitter = PlayerEventEmitter(Handler(Looper.getMainLooper()))
        val service = PlayerConfigService(RuntimeEnvironment.getApplication(), emitter)
        val received = mutableListOf<ConfigurationUpdatedEvent>()
        // The listener lambda receives the event as this, so each dispatch appends the event
        // itself.
        emitter.addEventListener(ConfigurationUpdatedEvent::class) { received += this }
        val configuration = PlayerConfiguration("key-1")

        service.configuration = configuration
        @Suppress("DEPRECATION")
        service.setSourceConfiguration(SourceConfiguration().apply { addSourceItem("https://cdn.test/a.mpd") })

        // Two changes give two events.
        assertEquals(2, received.size)
        // Both events carry the very object assigned first, so setting the source configuration
        // changes that object rather than swapping in another.
        received.forEach { assertSame(configuration, it.configuration) }
        // The test expects sourceTag to match the configuration's key, key-1.
        assertEquals("key-1", service.sourceTag)
        assertEquals("https://cdn.test/a.mpd", service.configuration.sourceItem!!.dashSource.url)
    }
}
