/*
 * Drives a DefaultAdService, built from its parts on one main-looper handler, through scheduled ad
 * breaks. Proxy-made TimeService and PlaybackControl objects report a 10 s content and record the
 * service's play and pause calls, and a local HttpServer serves a single ad file. Tests schedule
 * progressive or IMA ad items, dispatch PlayEvent and TimeChangedEvent on the shared emitter to
 * move the schedule along, and pump the main looper in waitFor. They then check the recorded ad
 * event sequence and the pause/resume calls on the content. Two tests cover AdEventSender and
 * DefaultImaAdData equality on their own.
 */
package com.bitmovin.player.ads.schedule

import android.app.Activity
import android.app.Application
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.bitmovin.player.api.event.data.AdBreakFinishedEvent
import com.bitmovin.player.api.event.data.AdBreakStartedEvent
import com.bitmovin.player.api.event.data.AdErrorEvent
import com.bitmovin.player.api.event.data.AdFinishedEvent
import com.bitmovin.player.api.event.data.AdQuartileEvent
import com.bitmovin.player.api.event.data.AdScheduledEvent
import com.bitmovin.player.api.event.data.AdSkippedEvent
import com.bitmovin.player.api.event.data.AdStartedEvent
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.data.PlayEvent
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.cast.timing.TimeService
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.advertising.AdSource
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.config.advertising.AdsManagerAvailableCallback
import com.bitmovin.player.config.advertising.AdvertisingConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.service.PlayerConfigService
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.events.PlayerEventEmitter
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.model.advertising.AdQuartile
import com.bitmovin.player.model.advertising.LinearAd
import com.fenlelio.hosts.ShadowImaSdkFactory
import com.fenlelio.hosts.StandInDecoders
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowLooper

/**
 * The ad service as the player module builds it, on a content of 10 s (its time and playback
 * control stand in for the content player), with ad media served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class AdServiceTest {
    private lateinit var server: HttpServer
    private lateinit var emitter: EventEmitter
    private lateinit var config: PlayerConfigService
    private lateinit var service: DefaultAdService
    private lateinit var adView: FrameLayout
    /**
     * Holds every ad event recorded, in dispatch order.
     */
    private val events = mutableListOf<BitmovinPlayerEvent>()
    /**
     * Holds the names of the calls the service made on the content's PlaybackControl, "play" or
     * "pause", in order.
     */
    private val content = mutableListOf<String>()
    /**
     * This is what the content's isPlaying answers; play and pause calls and startContent set it.
     */
    private var playing = false
    private val base get() = "http://127.0.0.1:${server.address.port}/"

    @Before
    fun setUp() {
        StandInDecoders.register()
        // Read once from the test resources; !! fails setUp if the file is missing.
        val media = javaClass.getResource("/ads/ad.mp4")!!.readBytes()
        // Port 0 lets the system pick a free port, which base reads back.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val found = exchange.requestURI.path == "/ad.mp4"
                // Only /ad.mp4 exists: a GET gets 200 with the file's length, a HEAD gets 200 with
                // -1 (no body), and any other path, such as /missing.mp4 or /no-ad, gets 404 with
                // -1.
                exchange.sendResponseHeaders(if (found) 200 else 404, if (found && exchange.requestMethod != "HEAD") media.size.toLong() else -1)
                if (found && exchange.requestMethod != "HEAD") exchange.responseBody.write(media)
                exchange.close()
            }
            start()
        }
        val context = RuntimeEnvironment.getApplication() as Application
        // One main-looper handler is shared by emitter and service, so idling the shadow looper
        // runs both.
        val handler = Handler(Looper.getMainLooper())
        // The emitter and config service are started before the ad service is built on them.
        emitter = PlayerEventEmitter(handler).apply { start() }
        config = PlayerConfigService(context, emitter).apply { start() }
        // The listeners are registered before any scheduling, so even the first AdScheduledEvent
        // is recorded.
        listOf(AdScheduledEvent::class, AdBreakStartedEvent::class, AdStartedEvent::class, AdQuartileEvent::class,
            AdFinishedEvent::class, AdSkippedEvent::class, AdBreakFinishedEvent::class, AdErrorEvent::class).forEach { record(it) }
        // Reports a content duration of 10 s, from which a position such as 50% is resolved; every
        // other method answers a default.
        val time = stand<TimeService> { name -> if (name == "getDuration") 10.0 else null }
        // Records play and pause and keeps playing in step with them; isPlaying answers that flag.
        val playback = stand<PlaybackControl> { name ->
            if (name == "play" || name == "pause") { content += name; playing = name == "play" }
            if (name == "isPlaying") playing else null
        }
        // Ads are shown in adView, whose first child skipAdEndsTheAdAndResumesTheContent checks as
        // the ad layer.
        service = DefaultAdService(context, emitter, config, time, playback, handler).apply { start() }
        adView = FrameLayout(context)
        service.setAdViewGroup(adView)
    }

    @After
    fun tearDown() {
        service.stop()
        server.stop(0)
    }

    /** A content interface whose calls go to [answer]; what it leaves null answers a default. */
    private inline fun <reified T> stand(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name) ?: when (method.returnType) {
                // A proxy that returns null for a primitive return type throws
                // NullPointerException on unboxing, so primitives get a default. Boolean methods
                // answer false, except one named isRunning, which answers true.
                Boolean::class.javaPrimitiveType -> method.name == "isRunning"
                Double::class.javaPrimitiveType -> 0.0
                Float::class.javaPrimitiveType -> 0f
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as T

    private fun <E : BitmovinPlayerEvent> record(type: KClass<E>) = emitter.addEventListener(type) { events += it }

    private inline fun <reified E> received() = events.filterIsInstance<E>()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what: ${events.map { it.javaClass.simpleName }} $content", System.currentTimeMillis() < end)
            // Advances the main looper by 50 ms and runs what is due, then sleeps 2 ms so that
            // work on other threads can move on.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }

    private fun startContent() {
        // playing is set before the PlayEvent, so isPlaying already answers true when the service
        // reacts to it.
        playing = true
        emitter.dispatchEvent(PlayEvent(0.0))
    }

    /**
     * Builds one AdItem whose progressive sources are tried in the order the files are given.
     */
    private fun progressive(position: String, vararg files: String) =
        AdItem(position, *files.map { AdSource(AdSourceType.PROGRESSIVE, base + it) }.toTypedArray())

    /** The events of one ad break, by type, in order. */
    private fun breakEvents(from: Int) = events.drop(from).map { it.javaClass.simpleName }.filter { it != "AdScheduledEvent" }

    /**
     * These are the events of a break whose single ad plays to its end: three quartiles and no
     * skip.
     */
    private val fullBreak = listOf("AdBreakStartedEvent", "AdStartedEvent", "AdQuartileEvent", "AdQuartileEvent",
        "AdQuartileEvent", "AdFinishedEvent", "AdBreakFinishedEvent")

    @Test
    fun playsAPreRollAndAMidRollAndResumesTheContent() {
        service.scheduleAd(progressive("50%", "ad.mp4"))
        service.scheduleAd(progressive("pre", "ad.mp4"))
        // Each AdScheduledEvent carries the count of ads scheduled so far, 1 after the mid-roll
        // and 2 after the pre-roll, whatever their positions.
        assertEquals(listOf(1, 2), received<AdScheduledEvent>().map { it.numberOfAds })

        startContent()
        waitFor("the pre-roll's end") { received<AdBreakFinishedEvent>().size == 1 }
        assertEquals(fullBreak, breakEvents(0))
        val started = received<AdStartedEvent>().single()
        assertEquals(AdSourceType.PROGRESSIVE, started.clientType)
        assertEquals("pre", started.position)
        // The ad file lasts about 2 s.
        assertEquals(2.0, started.duration, 0.2)
        assertEquals(base + "ad.mp4", started.ad?.mediaFileUrl)
        val adBreak = received<AdBreakStartedEvent>().single().adBreak!!
        assertEquals(listOf(started.ad), adBreak.ads)
        assertEquals(adBreak, received<AdBreakFinishedEvent>().single().adBreak)
        assertEquals(listOf(AdQuartile.FIRST_QUARTILE, AdQuartile.MID_POINT, AdQuartile.THIRD_QUARTILE),
            received<AdQuartileEvent>().map { it.quartile })
        // The content was paused once for the break and resumed once after it.
        assertEquals(listOf("pause", "play"), content)
        assertFalse(service.isAd())

        val before = events.size
        // 2 s is before 50% of the 10 s duration, so no event may follow.
        emitter.dispatchEvent(TimeChangedEvent(2.0))
        ShadowLooper.idleMainLooper()
        assertEquals(before, events.size)
        // 5.1 s passes the 5 s mark, so the mid-roll starts.
        emitter.dispatchEvent(TimeChangedEvent(5.1))
        waitFor("the mid-roll's end") { received<AdBreakFinishedEvent>().size == 2 }
        assertEquals(fullBreak, breakEvents(before))
        // The mid-roll's offset is 50% of the 10 s duration reported by the TimeService, that is
        // 5.0.
        assertEquals(5.0, received<AdStartedEvent>().last().timeOffset, 0.0)
        assertEquals(listOf("pause", "play", "pause", "play"), content)
    }

    /** Robolectric's SurfaceView holder has a null Surface, a device's a (here not yet valid) one. */
    @Implements(SurfaceView::class)
    class ShadowSurfaceViewWithSurface : ShadowSurfaceView() {
        /**
         * A Surface made over a SurfaceTexture and released at once, so it exists but is not
         * valid.
         */
        private val released = Surface(SurfaceTexture(0)).apply { release() }

        @Implementation
        override fun getHolder(): SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface(): Surface = released
        }
    }

    @Test
    @Config(shadows = [ShadowSurfaceViewWithSurface::class])
    fun skipAdEndsTheAdAndResumesTheContent() {
        // Attached to a window, so that the ad layer's posted visibility changes run.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(adView)
        service.scheduleAd(progressive("pre", "ad.mp4"))
        startContent()
        waitFor("the ad's start") { received<AdStartedEvent>().isNotEmpty() }
        // Runs the posted visibility change before it is checked.
        ShadowLooper.idleMainLooper()
        // The ad layer, the first child the service added to adView, is visible while the ad
        // plays.
        assertEquals(View.VISIBLE, adView.getChildAt(0).visibility)
        assertTrue(service.isAd())
        service.skipAd()
        ShadowLooper.idleMainLooper()
        assertEquals(View.INVISIBLE, adView.getChildAt(0).visibility)
        // Quartiles are filtered out because how many of them fire before the skip depends on
        // timing.
        assertEquals(listOf("AdBreakStartedEvent", "AdStartedEvent", "AdSkippedEvent", "AdBreakFinishedEvent"),
            breakEvents(0).filter { it != "AdQuartileEvent" })
        assertFalse(service.isAd())
        assertEquals(listOf("pause", "play"), content)
        // Fewer than three quartiles shows that the ad stopped before its third.
        assertTrue(received<AdQuartileEvent>().size < 3)
    }

    @Test
    fun anAdThatFailsBeforeImaReportsItsStartLeavesTheNextBreakItsAdStarts() {
        // A sender over a time service that answers only defaults; its events reach the recorded
        // emitter.
        val sender = AdEventSender(emitter, stand<TimeService> { null })
        val item = ScheduledAdItem(progressive("pre", "ad.mp4"))
        // The ad player reports the start; the ad fails before IMA does and the break ends.
        sender.startAd(0.0, 2.0, item)
        sender.onAdError(AdErrorEvent(1010, "failed"))
        sender.onAdBreakFinished(item.adBreak)
        // A break of two ads: the ad player reports the first, IMA the start of each.
        sender.startAd(0.0, 2.0, item)
        sender.requestAdStart(0.0, 2.0, item)
        sender.finishAd(item)
        sender.requestAdStart(0.0, 2.0, item)
        assertEquals(3, received<AdStartedEvent>().size)
    }

    @Test
    fun imaAdDataOfAdsThatDifferInAnyFieldDiffer() {
        val data = DefaultImaAdData(adTitle = "First", wrapperAdIds = arrayOf("w"))
        // A copy with a new array of equal content must equal the original and hash alike, or the
        // set would hold two elements.
        assertEquals(setOf(data), setOf(data.copy(wrapperAdIds = arrayOf("w"))))
        assertNotEquals(data, data.copy(adTitle = "Second"))
        assertNotEquals(DefaultImaAdData(codec = "avc1"), DefaultImaAdData(codec = "hvc1"))
    }

    @Test
    fun aFailingSourceFallsThroughToTheNext() {
        // missing.mp4 answers 404, so the ad falls through to ad.mp4 within the same break.
        service.scheduleAd(progressive("pre", "missing.mp4", "ad.mp4"))
        startContent()
        waitFor("the ad's end") { received<AdBreakFinishedEvent>().isNotEmpty() }
        // The failed source leaves no trace in the event sequence.
        assertEquals(fullBreak, breakEvents(0))
        assertEquals(base + "ad.mp4", received<AdStartedEvent>().single().ad?.mediaFileUrl)
        assertEquals(listOf("pause", "play"), content)
    }

    @Test
    fun anAdWhoseLastSourceFailsGivesAnAdError() {
        // With its only source answering 404, the ad ends in a lone AdErrorEvent and no break
        // events.
        service.scheduleAd(progressive("pre", "missing.mp4"))
        startContent()
        waitFor("the ad error") { received<AdErrorEvent>().isNotEmpty() }
        assertEquals(listOf("AdErrorEvent"), breakEvents(0))
        // The content is still paused and resumed around the failed attempt.
        assertEquals(listOf("pause", "play"), content)
        assertFalse(service.isAd())
    }

    @Test
    @Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = ["com.google.ads.interactivemedia.v3.api.ImaSdkFactory"])
    fun playsAnImaAdOfTheScheduleThroughTheIMASdk() {
        // The callback captures the ads manager when the IMA SDK makes it available.
        var adsManager: AdsManager? = null
        // The ad comes from the configuration's schedule, not from scheduleAd; its first IMA
        // source, /no-ad, answers 404, so the second is used.
        config.setConfiguration(PlayerConfiguration().apply {
            advertisingConfiguration = AdvertisingConfiguration(
                AdItem("pre", AdSource(AdSourceType.IMA, base + "no-ad"), AdSource(AdSourceType.IMA, base + "ad.mp4"))
            ).apply {
                adsManagerAvailableCallback = object : AdsManagerAvailableCallback {
                    override fun onAdsManagerAvailable(manager: AdsManager) { adsManager = manager }
                }
            }
        })
        // Announces a content source on the emitter before the content starts.
        emitter.dispatchEvent(SourceLoadedEvent(SourceItem(base + "content.mp4")))
        startContent()
        // IMA answers later: the content's time ticks on until the ad is loaded and plays.
        waitFor("the ad's end") {
            // Ticks the content's time only until the service first pauses or resumes it, so the
            // content's progress stops once the ad break takes over.
            if (content.isEmpty()) emitter.dispatchEvent(TimeChangedEvent(0.1))
            received<AdBreakFinishedEvent>().isNotEmpty()
        }
        assertNotNull(adsManager)
        assertEquals(fullBreak, breakEvents(0))
        val started = received<AdStartedEvent>().single()
        assertEquals(AdSourceType.IMA, started.clientType)
        assertEquals(2.0, started.duration, 0.2)
        // The started ad is a LinearAd whose media URL is the served file.
        assertEquals(base + "ad.mp4", (started.ad as LinearAd).mediaFileUrl)
        assertEquals(listOf(started.ad), received<AdBreakFinishedEvent>().single().adBreak?.ads)
        assertEquals(listOf("pause", "play"), content)
    }
}
