/*
 * Builds a BitmovinPlayer whose licence check points at a local licensing server through a system
 * property. It then pumps the main looper until the player drops its config or ten seconds pass.
 * The test expects exactly one 1016 error and a null config. It also expects exactly one request
 * to the server, whose JSON body carries the app's package name as domain, plus a version.
 */
package com.bitmovin.player.core.playback

import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.fenlelio.hosts.StandInServer
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LicenseCheckTest {

    @Test
    fun aRefusedLicenceReportsError1016AndDestroysThePlayer() {
        // use closes the server even when an assertion fails, and the inner finally clears the
        // property on the same paths.
        StandInServer.licensingServer().use { server ->
            System.setProperty(LicenseService.SERVER_URL_PROPERTY, server.url)
            try {
                val context = RuntimeEnvironment.getApplication()
                val player = BitmovinPlayer(context)
                val errors = mutableListOf<ErrorEvent>()
                // The error listener is added right after construction, before the looper runs, so
                // the refusal's error is not missed.
                player.addEventListener(OnErrorListener { errors.add(it) })

                val deadline = System.currentTimeMillis() + 10_000
                // A null config is the sign the player was destroyed. Each pass idles 10 ms of
                // looper time and sleeps 10 ms of real time, so posted tasks and the server's
                // reply both advance.
                while (player.config != null && System.currentTimeMillis() < deadline) {
                    ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
                    Thread.sleep(10)
                }

                assertNull(player.config)
                assertEquals(listOf(1016), errors.map { it.code })
                // single fails if the player sent no request or more than one.
                val request = JsonParser.parseString(server.received.single()).asJsonObject
                assertEquals(context.packageName, request["domain"].asString)
                assertEquals("2.57.0", request["version"].asString)
            } finally {
                System.clearProperty(LicenseService.SERVER_URL_PROPERTY)
            }
        }
    }
}
