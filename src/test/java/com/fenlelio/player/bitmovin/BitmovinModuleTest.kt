/*
 * Each test follows one path. setUp serves the DASH fixture and points the licence, analytics and
 * collector endpoints at the local servers through system properties. play calls the module and
 * turns the activity intent it starts into a Robolectric-built screen. tearDown closes that screen
 * and the servers. The player and its SourceItem are read between create and start, so the created
 * hook runs before the screen starts or resumes. Assertions read the module's choices from the
 * loaded item, the LSDMetrics log tag and the bodies the analytics server received.
 */
package com.fenlelio.player.bitmovin

import com.bitmovin.analytics.bitmovin.player.BitmovinPlayerCollector
import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.BitmovinPlayerView
import com.bitmovin.player.analytics.AnalyticsReporter
import com.bitmovin.player.api.event.data.AudioAddedEvent
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.core.playback.LicenseService
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.bitmovin.player.emit
import com.bitmovin.player.serveDashFixture
import com.bitmovin.player.waitFor
import com.fenlelio.FenlelioPackage
import com.fenlelio.GolTv.R
import com.fenlelio.TestPromise
import com.fenlelio.hosts.StandInDecoders
import com.fenlelio.hosts.StandInServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The "Bitmovin" bridge module as the app's package registers it, opening the player screen on a
 * DASH stream (two audio languages) served on 127.0.0.1. The licensing stand-in refuses, so each
 * test asserts what happens before the player reports 1016 and unloads: whether Ready comes first
 * is a race.
 */
@RunWith(RobolectricTestRunner::class)
class BitmovinModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * single() throws unless the package registers exactly one BitmovinModule, so a missing or
     * doubled registration fails every test at construction.
     */
    private val module = FenlelioPackage().createNativeModules(ReactApplicationContext(app))
        .filterIsInstance<BitmovinModule>().single()
    /**
     * setUp relies on this order: servers[0] answers licence requests, and servers[1] takes both
     * the analytics reporter's and the collector's posts.
     */
    private val servers = listOf(StandInServer.licensingServer(), StandInServer.collector())
    private lateinit var dash: HttpServer
    private val dashUrl get() = "http://127.0.0.1:${dash.address.port}/stream.mpd"
    /**
     * Stays null when a test fails before play builds the screen, so tearDown then has nothing to
     * walk back.
     */
    private var screen: ActivityController<BitmovinPlayerActivity>? = null
    private lateinit var player: BitmovinPlayer
    private lateinit var loaded: SourceItem

    @Before
    fun setUp() {
        StandInDecoders.register()
        dash = serveDashFixture()
        // Set here so the endpoints are in place before play creates the activity and its player.
        System.setProperty(LicenseService.SERVER_URL_PROPERTY, servers[0].url)
        System.setProperty(AnalyticsReporter.ENDPOINT_PROPERTY, servers[1].url)
        System.setProperty(BitmovinPlayerCollector.BACKEND_URL_PROPERTY, servers[1].url)
    }

    @After
    fun tearDown() {
        // The ?. chain skips teardown of the screen when none was opened.
        screen?.pause()?.stop()?.destroy()
        (servers + dash).forEach { runCatching { if (it is HttpServer) it.stop(0) else (it as StandInServer).close() } }
    }

    /** Calls play as the app's JavaScript does and opens the screen it starts. */
    private fun play(dashUrl: String?, hlsUrl: String?, accountId: String = "42", created: () -> Unit = {}) {
        val options = JavaOnlyMap().apply { putString("account_id", accountId); putString("title", "Eye") }
        module.play("c1", dashUrl, hlsUrl, "Title", null, null, true, null, null, "a@b.c", null, options)
        // Pops the intent the module started; the class check catches a play that opened some
        // other screen.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BitmovinPlayerActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(BitmovinPlayerActivity::class.java, intent).create()
        player = controller.get().findViewById<BitmovinPlayerView>(R.id.bitmovinPlayerView)!!.getPlayer()
        loaded = player.config!!.sourceItem!!
        created()
        screen = controller.start().postCreate(null).resume().visible()
    }

    /**
     * Keeps only the text before the first colon of each message, so "init: 42" becomes "init".
     */
    private fun metricsCalls() = ShadowLog.getLogsForTag("LSDMetrics").map { it.msg.substringBefore(':') }

    @Test
    fun aDashPlayOpensTheScreenOnTheTitledDashItem() {
        play(dashUrl, "http://127.0.0.1:1/master.m3u8")
        assertEquals(MediaSourceType.DASH to "Title", loaded.type to loaded.title)
        // Only the first three entries are fixed; later ones depend on whether Ready beats the
        // licence refusal.
        assertEquals(listOf("init", "streamingUrl", "loading"), metricsCalls().take(3))
        waitFor("analytics") { servers[1].received.any { "\"videoTitle\":\"Title\"" in it && "\"state\":\"setup\"" in it } }
    }

    @Test
    fun onlyAnHlsUrlLoadsHls() {
        play(null, "http://127.0.0.1:${dash.address.port}/master.m3u8")
        assertEquals(MediaSourceType.HLS, loaded.type)
    }

    @Test
    fun aNonNumericAccountIdSkipsMetrics() {
        // "eye-1" does not parse as a number, so no metrics call is expected, only a log line
        // carrying the id.
        play(dashUrl, null, accountId = "eye-1")
        assertEquals(listOf<String>(), metricsCalls())
        // Class.toString() gives "class " plus the full name, and that is the tag this expects the
        // activity to log under.
        assertTrue(ShadowLog.getLogsForTag(BitmovinPlayerActivity::class.java.toString()).any { "eye-1" in it.msg })
    }

    @Test
    fun isOpenUntilClosed() {
        play(dashUrl, null)
        val promises = List(3) { TestPromise() }
        module.isOpen(promises[0])
        module.close(promises[1])
        module.isOpen(promises[2])
        // isOpen gives true before close, close itself resolves true, and isOpen afterwards gives
        // false.
        assertEquals(listOf(true, true, false), promises.map { it.value })
        assertTrue(screen!!.get().isFinishing)
    }

    /**
     * Passes when nothing is thrown: the language-less track is emitted from play's created hook.
     */
    @Test
    fun anAudioTrackWithoutALanguageIsNotMatched() {
        // Before the first idle, so before the licence; a listener's exception surfaces in that idle.
        play(dashUrl, null) { player.emit(AudioAddedEvent(AudioTrack(null))) }
    }
}
