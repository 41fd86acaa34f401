/*
 * Runs LiveSynchronizer against a local HTTP time source whose clock reads one hour ahead of this
 * machine, then checks the offset it computes. The test wires a started emitter, a config service
 * naming that source, and a SourceProbe into the synchronizer. It starts the synchronizer, polls
 * the probe until a reference time appears or five seconds pass, stops it, and compares offsets.
 * The server is stopped in finally even if an assertion fails.
 */
package com.bitmovin.player.core.live

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.live.LiveConfiguration
import com.bitmovin.player.config.live.SynchronizationConfigurationEntry
import com.bitmovin.player.config.service.PlayerConfigService
import com.bitmovin.player.core.events.PlayerEventEmitter
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LiveSynchronizerTest {

    @Test
    fun theClockOffsetFollowsTheTimeSource() {
        // An hour ahead is far outside the one-second tolerance below, so a zero or wrong offset
        // cannot pass by chance.
        val serverTime = System.currentTimeMillis() + 3_600_000
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/time") { exchange ->
                val body = "${serverTime / 1000}".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // The emitter is started here, before the synchronizer is given it.
            val emitter = PlayerEventEmitter(Handler(Looper.getMainLooper())).apply { start() }
            val source = "http://127.0.0.1:${server.address.port}/time"
            val configuration = PlayerConfigService(RuntimeEnvironment.getApplication(), emitter).apply {
                configuration = PlayerConfiguration().apply {
                    liveConfiguration = LiveConfiguration(synchronization = listOf(SynchronizationConfigurationEntry(source)))
                }
            }
            val probe = SourceProbe()
            val synchronizer = LiveSynchronizer(emitter, configuration, probe)
            synchronizer.start()
            val deadline = System.currentTimeMillis() + 5_000
            // Polls every 10 ms, treating a reference time of 0 as not yet synchronised; after
            // five seconds the loop stops and the assertion reports the mismatch.
            while (probe.getReferenceTime() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(10)
            synchronizer.stop()

            // The expected offset is server seconds times 1000 minus elapsedRealtime. For example,
            // 5000 s and 2000 ms give 4_998_000. The tolerance of 1000 ms covers truncation and
            // request time.
            assertEquals(((serverTime / 1000) * 1000 - SystemClock.elapsedRealtime()).toDouble(), synchronizer.timeOffset.toDouble(), 1_000.0)
        } finally {
            server.stop(0)
        }
    }
}
