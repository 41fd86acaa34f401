package com.bitmovin.player

import android.view.ViewGroup
import com.bitmovin.player.api.event.data.*
import com.bitmovin.player.api.event.listener.OnAdScheduledListener
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnMutedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.api.event.listener.OnSubtitleChangedListener
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.advertising.AdSource
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.track.Cue
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.playback.LicenseService
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.SubtitleView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Dispatches [event] as the player's own, for events its media would give only after the licence. */
internal fun BitmovinPlayer.emit(event: BitmovinPlayerEvent) = (BitmovinPlayer::class.java.getDeclaredField("eventEmitter")
    .apply { isAccessible = true }.get(this) as EventEmitter).dispatchEvent(event)

/**
 * The player as the app creates it, alone and in its view, on its side of the error policy. The
 * licensing server is a closed socket on 127.0.0.1: the request fails, so the licence is refused.
 */
@RunWith(RobolectricTestRunner::class)
class BitmovinPlayerTest {
    private val errors = mutableListOf<ErrorEvent>()
    private var unloads = 0

    private fun createPlayer(licensingPort: Int): BitmovinPlayer {
        System.setProperty(LicenseService.SERVER_URL_PROPERTY, "http://127.0.0.1:$licensingPort/licensing")
        return BitmovinPlayer(RuntimeEnvironment.getApplication()).apply { addListeners() }
    }

    /** A view, whose player the test drives before the first idle, so before the licence request. */
    private fun createView() = BitmovinPlayerView(RuntimeEnvironment.getApplication()).apply { getPlayer().addListeners() }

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
        player.mute()
        player.removeEventListener(onMuted)
        player.unmute()
        player.mute()
        player.emit(SubtitleChangedEvent(null, null))
        player.emit(AdScheduledEvent(1))
        assertEquals(listOf(MutedEvent::class, SubtitleChangedEvent::class, AdScheduledEvent::class), heard.map { it::class })
        waitFor("the licence") { player.config == null }
    }

    @Test
    fun theViewGivesThePlayerItsAdLayer() {
        val view = createView()
        view.getPlayer().scheduleAd(AdItem("pre", AdSource(AdSourceType.IMA, "http://127.0.0.1:1/ad")))
        assertTrue((view.getChildAt(2) as ViewGroup).getChildAt(0) is AspectRatioFrameLayout)
    }

    @Test
    fun theViewShowsTheCuesOfASourceLoadedAfterAnError() {
        val view = createView()
        view.getPlayer().apply {
            load(SourceItem(null as String?))
            load(SourceItem("http://127.0.0.1:${closedPort()}/stream.mpd"))
            emit(CueEnterEvent(Cue(0.0, 1.0, "Hola")))
        }
        assertEquals(listOf(2001), errors.map { it.code })
        val cues = SubtitleView::class.java.getDeclaredField("cues").apply { isAccessible = true }
            .get((view.getChildAt(1) as ViewGroup).getChildAt(0)) as List<com.google.android.exoplayer2.text.Cue>?
        assertEquals(listOf("Hola"), cues?.map { it.text.toString() })
    }
}
