package com.bitmovin.player

import com.bitmovin.player.api.event.data.*
import com.bitmovin.player.api.event.listener.OnAdScheduledListener
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnMutedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.api.event.listener.OnSubtitleChangedListener
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.playback.LicenseService
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The player as the app creates it, on its side of the error policy. The licensing server is a
 * closed socket on 127.0.0.1: the request fails, so the licence is refused.
 */
@RunWith(RobolectricTestRunner::class)
class BitmovinPlayerTest {
    private val errors = mutableListOf<ErrorEvent>()
    private var unloads = 0

    private fun createPlayer(licensingPort: Int): BitmovinPlayer {
        System.setProperty(LicenseService.SERVER_URL_PROPERTY, "http://127.0.0.1:$licensingPort/licensing")
        return BitmovinPlayer(RuntimeEnvironment.getApplication()).apply { addListeners() }
    }

    private fun BitmovinPlayer.addListeners() {
        addEventListener(OnErrorListener { errors += it })
        addEventListener(OnSourceUnloadedListener { unloads++ })
    }

    private fun closedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Test
    fun aRefusedLicenceUnloadsAndDestroysThePlayer() {
        val player = createPlayer(closedPort())
        player.load(SourceItem("http://127.0.0.1:${closedPort()}/stream.mpd"))
        waitFor("the licence") { player.config == null }
        assertEquals(1016, errors.first().code)
        assertEquals(1, unloads)
    }

    @Test
    fun aSourceErrorLeavesThePlayerUntilTheLicenceIsRefused() {
        val player = createPlayer(closedPort())
        // An item without a URL has no media source: the error comes at once, before the licence.
        player.load(SourceItem(null as String?))
        assertEquals(listOf(2001), errors.map { it.code })
        waitFor("the licence") { player.config == null }
        // A player destroyed by the first error would not have reported the licence.
        assertEquals(listOf(2001, 1016), errors.map { it.code })
    }

    @Test
    fun listenersOfEachTypeHearTheirEventsUntilRemoved() {
        val player = createPlayer(closedPort())
        val heard = mutableListOf<BitmovinPlayerEvent>()
        val onMuted = OnMutedListener { heard += it }
        listOf(onMuted, OnSubtitleChangedListener { heard += it }, OnAdScheduledListener { heard += it }).forEach(player::addEventListener)
        val emitter = BitmovinPlayer::class.java.getDeclaredField("eventEmitter").apply { isAccessible = true }.get(player) as EventEmitter
        player.mute()
        player.removeEventListener(onMuted)
        player.unmute()
        player.mute()
        emitter.dispatchEvent(SubtitleChangedEvent(null, null))
        emitter.dispatchEvent(AdScheduledEvent(1))
        assertEquals(listOf(MutedEvent::class, SubtitleChangedEvent::class, AdScheduledEvent::class), heard.map { it::class })
        waitFor("the licence") { player.config == null }
    }
}
