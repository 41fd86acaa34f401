package com.bitmovin.player

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.core.playback.LicenseService
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The player as the app creates it, on its side of the error policy. The licensing server is a
 * socket on 127.0.0.1: closed (the request fails, so the licence is refused) or silent (the
 * answer is still pending while the test runs).
 */
@RunWith(RobolectricTestRunner::class)
class BitmovinPlayerTest {
    private val licensing = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val errors = mutableListOf<ErrorEvent>()
    private var unloads = 0

    @After
    fun tearDown() = licensing.close()

    private fun createPlayer(licensingPort: Int): BitmovinPlayer {
        System.setProperty(LicenseService.SERVER_URL_PROPERTY, "http://127.0.0.1:$licensingPort/licensing")
        return BitmovinPlayer(RuntimeEnvironment.getApplication()).apply { addListeners() }
    }

    private fun BitmovinPlayer.addListeners() {
        addEventListener(OnErrorListener { errors += it })
        addEventListener(OnSourceUnloadedListener { unloads++ })
    }

    private fun closedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun aRefusedLicenceUnloadsAndDestroysThePlayer() {
        val player = createPlayer(closedPort())
        player.load(SourceItem("http://127.0.0.1:${closedPort()}/stream.mpd"))
        waitFor("the licence") { player.config == null }
        assertEquals(1016, errors.first().code)
        assertEquals(1, unloads)
    }

    @Test
    fun anUnreachableSourceGivesAnErrorAndUnloads() {
        val player = createPlayer(licensing.localPort)
        player.load(SourceItem("http://127.0.0.1:${closedPort()}/stream.mpd"))
        waitFor("unload") { unloads > 0 }
        assertEquals(2001, errors.single().code)
        assertNotNull(player.config)
        player.destroy()
        assertNull(player.config)
    }
}
