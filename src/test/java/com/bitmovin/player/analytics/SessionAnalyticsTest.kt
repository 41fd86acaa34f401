/*
 * Checks that SessionAnalytics reports the first PlayingEvent of each session to an endpoint and
 * keeps reports it could not send. Each session() call builds a new emitter, config service and
 * SessionAnalytics with a clock fixed at 1234, all sharing one SharedPreferences file, so a later
 * session sees what an earlier one saved. The reports go to StandInServer collectors, whose
 * received list holds each JSON body.
 */
package com.bitmovin.player.analytics

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent
import com.bitmovin.player.api.event.data.PlayingEvent
import com.bitmovin.player.config.service.PlayerConfigService
import com.bitmovin.player.core.events.PlayerEventEmitter
import com.bitmovin.player.util.Clock
import com.fenlelio.hosts.StandInServer
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SessionAnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shared by every session in a test, it holds the timestamps of reports that could not be
     * sent.
     */
    private val preferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE)

    private fun session(endpoint: String): PlayerEventEmitter {
        val emitter = PlayerEventEmitter(Handler(Looper.getMainLooper())).apply { start() }
        SessionAnalytics(emitter, PlayerConfigService(context, emitter), preferences, AnalyticsReporter(endpoint), Clock { 1234L })
            .start()
        return emitter
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        // Gives up silently after 5 s; the assertions that follow then fail.
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun theFirstPlayingOfASessionIsReportedOnce() {
        StandInServer.collector().use { server ->
            val emitter = session(server.url)
            emitter.dispatchEvent(PlayingEvent())
            emitter.dispatchEvent(PlayingEvent())
            // Two PlayingEvents give a single report.
            waitFor { server.received.size == 1 }
            emitter.dispatchEvent(PlayingEvent())
            emitter.dispatchEvent(PlaybackFinishedEvent())
            // After PlaybackFinishedEvent, the next PlayingEvent is reported again, while the one
            // before it was not.
            emitter.dispatchEvent(PlayingEvent())
            waitFor { server.received.size == 2 }
            // A short pause, so that a stray third report would arrive before the count is
            // checked.
            Thread.sleep(200)

            assertEquals(2, server.received.size)
            val report = JsonParser.parseString(server.received[0]).asJsonObject
            assertEquals(context.packageName, report["domain"].asString)
            assertEquals("android", report["type"].asString)
        }
    }

    @Test
    fun aFailedReportIsKeptAndSentAgainWithTheNextOne() {
        // A collector closed at once leaves a URL that nothing answers.
        val unreachable = StandInServer.collector().run { close(); url }
        session(unreachable).dispatchEvent(PlayingEvent())
        waitFor { preferences.getStringSet("timestamps", null) != null }
        // The failed report's timestamp, from the clock fixed at 1234, is kept as the string
        // "1234".
        assertEquals(setOf("1234"), preferences.getStringSet("timestamps", null))

        StandInServer.collector().use { server ->
            session(server.url).dispatchEvent(PlayingEvent())
            waitFor { server.received.size == 2 }

            // The new session's report comes first, with no timestamp field, then the kept one
            // with 1234; once it is sent, the kept set is removed.
            assertEquals(listOf(null, 1234L), server.received.map { JsonParser.parseString(it).asJsonObject["timestamp"]?.asLong })
            assertEquals(null, preferences.getStringSet("timestamps", null))
        }
    }
}
