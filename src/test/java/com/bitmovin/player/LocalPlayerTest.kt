/*
 * Runs the LocalPlayer that the player module builds, under Robolectric, against a local HTTP
 * fixture. The fixture serves a DASH stream, a live stream whose availability began one minute
 * before setUp, subtitles and thumbnails, and records each path it serves. setUp builds a private
 * Koin application and puts listeners for twelve event types on its EventEmitter before any test
 * touches the lazily created player, so every dispatched event of those types lands in one list.
 * Tests change configuration through ConfigurationSource first, then load and wait for ReadyEvent.
 * They then drive the player and check events, player queries and served paths, and where needed
 * the ExoPlayer instance and track selector that ExoPlayerAdapter holds.
 */
package com.bitmovin.player

import android.app.Application
import android.os.SystemClock
import com.bitmovin.player.api.event.data.AudioAddedEvent
import com.bitmovin.player.api.event.data.AudioChangedEvent
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.data.CueEnterEvent
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.PausedEvent
import com.bitmovin.player.api.event.data.PlayingEvent
import com.bitmovin.player.api.event.data.ReadyEvent
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.StallEndedEvent
import com.bitmovin.player.api.event.data.SubtitleAddedEvent
import com.bitmovin.player.api.event.data.SubtitleChangedEvent
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.config.live.LowLatencyConfiguration
import com.bitmovin.player.config.live.SynchronizationConfigurationEntry
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.track.MediaTrackRole
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.live.ClockSource
import com.bitmovin.player.di.ModuleFactory
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.google.android.exoplayer2.C
import com.fenlelio.hosts.StandInDecoders
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferType
import com.sun.net.httpserver.HttpServer
import kotlin.reflect.KClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The local player as the player module builds it, on a DASH stream (two audio languages) served
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class LocalPlayerTest {
    /**
     * Started in setUp on a port chosen at run time; base reads that port back for every URL.
     */
    private lateinit var server: HttpServer
    /**
     * Each test gets a Koin application of its own rather than a global one, so it has a fresh
     * object graph that tearDown closes.
     */
    private lateinit var koin: KoinApplication
    // Made on first use, so that a test can configure it first.
    private val player by lazy { koin.koin.get<LocalPlayer>() }
    /**
     * Holds every event of the recorded types in dispatch order; tests read it only through
     * received, which filters it by type.
     */
    private val events = mutableListOf<BitmovinPlayerEvent>()
    /**
     * Holds the paths the fixture has served, such as "/chunk-stream0-00001.m4s". It is a
     * copy-on-write list, so a test can scan it while new paths are appended without a
     * ConcurrentModificationException.
     */
    private val served = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val base get() = "http://127.0.0.1:${server.address.port}/"

    @Before
    fun setUp() {
        StandInDecoders.register()
        // The fixture's time argument is in epoch milliseconds, one minute back, which is why the
        // live tests treat the stream as begun 60 s ago; each served path is appended to served.
        server = serveDashFixture(System.currentTimeMillis() - 60_000) { served += it }
        koin = koinApplication {
            androidContext(RuntimeEnvironment.getApplication() as Application)
            modules(ModuleFactory().createPlayerModule())
        }
        // The listeners go on the module's shared emitter before the lazy player exists, so every
        // event from the player's creation onward is recorded.
        val emitter = koin.koin.get<EventEmitter>()
        listOf(
            ReadyEvent::class, PlayingEvent::class, PausedEvent::class, TimeChangedEvent::class, ErrorEvent::class,
            AudioAddedEvent::class, AudioChangedEvent::class, SubtitleAddedEvent::class, SubtitleChangedEvent::class,
            SourceLoadedEvent::class, StallEndedEvent::class, CueEnterEvent::class,
        ).forEach { record(emitter, it) }
    }

    @After
    fun tearDown() {
        // Reading player here creates one if a test never did, so destroy always has a player to
        // act on.
        player.destroy()
        koin.close()
        // Wrapped in runCatching because anUnreachableSourceGivesAnError stops the server itself,
        // so a second stop cannot fail tearDown.
        runCatching { server.stop(0) }
    }

    private fun <E : BitmovinPlayerEvent> record(emitter: EventEmitter, type: KClass<E>) =
        emitter.addEventListener(type) { events += it }

    /**
     * Returns a new list of the events of type E received so far, so a call made after a wait also
     * sees the later events.
     */
    private inline fun <reified E> received() = events.filterIsInstance<E>()

    /**
     * Loads a one-item source configuration and blocks until the first ReadyEvent. It returns the
     * item so callers can compare it with the one SourceLoadedEvent carries.
     */
    private fun load(item: SourceItem = SourceItem(base + "stream.mpd")): SourceItem {
        player.load(SourceConfiguration().apply { addSourceItem(item) })
        waitFor("Ready") { received<ReadyEvent>().isNotEmpty() }
        return item
    }

    @Test
    fun playsAndPausesADashStream() {
        val item = load()
        // single() also fails if SourceLoadedEvent came twice.
        assertEquals(item, received<SourceLoadedEvent>().single().sourceItem)
        assertFalse(player.isPlaying())
        player.play()
        // A TimeChangedEvent past 1 s shows that playback is really moving.
        waitFor("advancing time") { received<TimeChangedEvent>().any { it.time > 1.0 } }
        // Playing once, and again after each stall (a slow machine may stall the stream).
        assertEquals(1 + received<StallEndedEvent>().size, received<PlayingEvent>().size)
        // Each pair of consecutive TimeChangedEvents must move strictly forward, so a jump back or
        // a repeated time fails.
        assertTrue(received<TimeChangedEvent>().zipWithNext().all { (a, b) -> b.time > a.time })
        player.pause()
        // This is checked with no wait after pause(), so exactly one PausedEvent must already be
        // recorded.
        assertEquals(1, received<PausedEvent>().size)
        assertTrue(player.isPaused())
    }

    @Test
    fun autoplayFollowsThePlaybackConfiguration() {
        // Set before load() first touches the lazy player, so the player is built with autoplay
        // on.
        koin.koin.get<ConfigurationSource>().configuration.playbackConfiguration!!.isAutoplayEnabled = true
        load()
        waitFor("autoplay") { received<PlayingEvent>().isNotEmpty() }
        assertTrue(player.isPlaying())
    }

    @Test
    fun seeksWithinTheStream() {
        load()
        player.seek(4.0)
        // Polls the current time, because the seek completes asynchronously.
        waitFor("seek") { player.getCurrentTime() >= 4.0 }
        // The fixture's DASH stream lasts 6 s, within 0.1 s, so the seek to 4 s lands inside it.
        assertEquals(6.0, player.getDuration(), 0.1)
    }

    @Test
    @Config(qualifiers = "es") // a Spanish-speaking device: ExoPlayer prefers the system language's track
    fun listsAndSwitchesAudioTracks() {
        load()
        // ExoPlayer normalises the manifest's "spa" and "eng" to ISO 639-1, as the app's saved "es" expects.
        assertEquals(listOf("es", "en"), received<AudioAddedEvent>().map { it.audioTrack.language })
        assertEquals("es", player.getAudio()?.language)
        // The manifest gives the Spanish set the role "main".
        assertEquals(listOf(MediaTrackRole("urn:mpeg:dash:role:2011", "main")), player.getAudio()?.roles)
        // single fails unless exactly one available track has the language "en".
        val english = player.getAvailableAudio().single { it.language == "en" }
        player.setAudio(english.id)
        // AudioChangedEvent arrives asynchronously; once it does, there may be only one, and its
        // new track must equal the listed English track, which getAudio then also returns.
        waitFor("audio change") { received<AudioChangedEvent>().isNotEmpty() }
        assertEquals(english, received<AudioChangedEvent>().single().newAudioTrack)
        assertEquals(english, player.getAudio())
    }

    @Test
    fun addsSelectsAndShowsASideLoadedSubtitle() {
        // The id "subs" is what setSubtitle and removeSubtitle refer to below.
        val track = SubtitleTrack(base + "subs.vtt", "text/vtt", "Español", "subs", false, "es")
        load(SourceItem(base + "stream.mpd").apply { addSubtitleTrack(track) })
        // Side-loaded tracks are announced during load, so their SubtitleAddedEvent is already
        // recorded once Ready has arrived.
        assertEquals(listOf(track), received<SubtitleAddedEvent>().map { it.subtitleTrack })
        player.setSubtitle("subs")
        // The change event is asserted straight after setSubtitle, with no wait.
        assertEquals(track, received<SubtitleChangedEvent>().single().newSubtitleTrack)
        // Selecting the track must make the player fetch /subs.vtt from the fixture server.
        waitFor("subtitle load") { "/subs.vtt" in served }
        // Playing from 0, the cue of 0 to 4 s enters.
        player.play()
        waitFor("cue") { received<CueEnterEvent>().isNotEmpty() }
        // The one cue entered carries the text of the fixture's first cue.
        assertEquals("Hola mundo", received<CueEnterEvent>().single().cue.text)
        // A second track is announced and listed; once the first is removed, it is the one selected.
        val second = SubtitleTrack(base + "subs.vtt", "text/vtt", "English", "subs2", false, "en")
        player.addSubtitle(second)
        // A track added after load is announced asynchronously, hence the wait for a second
        // SubtitleAddedEvent.
        waitFor("second subtitle") { received<SubtitleAddedEvent>().size == 2 }
        // The available list keeps insertion order: the side-loaded track, then the added one.
        assertEquals(listOf(track, second), player.getAvailableSubtitles().toList())
        player.removeSubtitle("subs")
        player.setSubtitle("subs2")
        assertEquals(second, player.getSubtitle())
        assertEquals(second, received<SubtitleChangedEvent>().last().newSubtitleTrack)
        // The adapter's ExoPlayer shows what was actually applied beneath the API.
        val exo = koin.koin.get<ExoPlayerAdapter>().player
        // Finds the index of the one text renderer; single fails if there are none or several.
        val text = (0 until exo.rendererCount).single { exo.getRendererType(it) == C.TRACK_TYPE_TEXT }
        // The text selection's first format must carry the id "subs2", proving that the switch
        // reached ExoPlayer and not only the API's state.
        waitFor("second subtitle selected") { exo.currentTrackSelections[text]?.getFormat(0)?.id == "subs2" }
    }

    @Test
    fun answersThumbnailsOfTheWebVttTrack() {
        load(SourceItem(base + "stream.mpd").apply { setThumbnailTrack(base + "thumbs.vtt") })
        // getThumbnail answers null until the WebVTT thumbnail track has been fetched and parsed.
        waitFor("thumbnails") { player.getThumbnail(3.0) != null }
        val thumbnail = player.getThumbnail(3.0)!!
        assertEquals(base + "sprite.jpg", thumbnail.uri.toString())
        // For 3 s the thumbnail is the region of sprite.jpg at x 32, y 0, 32 wide and 24 high.
        assertEquals(listOf(32, 0, 32, 24), listOf(thumbnail.x, thumbnail.y, thumbnail.width, thumbnail.height))
    }

    @Test
    fun reportsBufferLevelAndTarget() {
        load()
        // Waits until some forward video has been buffered before the target is changed.
        waitFor("buffer") { player.getBuffer().getLevel(BufferType.FORWARD_DURATION, MediaType.VIDEO).level > 0 }
        player.getBuffer().setTargetLevel(BufferType.FORWARD_DURATION, 20.0)
        // The target is set without a media type and read back for audio, so it applies to audio
        // as well as video.
        assertEquals(20.0, player.getBuffer().getLevel(BufferType.FORWARD_DURATION, MediaType.AUDIO).targetLevel, 0.0)
    }

    @Test
    fun anUnreachableSourceGivesAnError() {
        // The port is saved before the server stops, so the URL points at a closed port on
        // 127.0.0.1.
        val port = server.address.port
        server.stop(0)
        // Called directly rather than through load(), whose wait for a ReadyEvent would never end.
        player.load(SourceConfiguration().apply { addSourceItem(SourceItem("http://127.0.0.1:$port/stream.mpd")) })
        waitFor("error") { received<ErrorEvent>().isNotEmpty() }
        // The failed load must not also report Ready.
        assertTrue(received<ReadyEvent>().isEmpty())
    }

    // Live: the fixture server's stream began 60 s ago; its window is 40 s.

    private val live get() = koin.koin.get<ConfigurationSource>().configuration.liveConfiguration!!

    @Test
    fun startsALiveStreamNearItsLiveEdge() {
        // Starting at the window's beginning would give a time shift near -40 s; the bound of -10
        // leaves room around the 4 s delay.
        load(SourceItem(base + "live.mpd"))
        // 4 s behind the edge (the manifest's suggested delay), not at the window's start.
        assertTrue(player.isLive() && player.getTimeShift() > -10)
    }

    @Test
    fun keepsALiveStreamNearItsTargetLatency() {
        live.lowLatencyConfiguration = LowLatencyConfiguration(targetLatency = 3.0)
        load(SourceItem(base + "live.mpd"))
        // The configured target is reported unchanged.
        assertEquals(3.0, player.getTargetLatency(), 0.0)
        player.play()
        val exo = koin.koin.get<ExoPlayerAdapter>().player
        // Beyond the seek threshold (5 s) below and above the target, fall-back and catch-up jump to it.
        player.setTargetLatency(player.getLatency() + 20)
        // The target is 20 s above the current latency, past the 5 s seek threshold, so the player
        // must jump back; the wait ends within 1 s of the target.
        waitFor("fall-back jump") { player.getLatency() > player.getTargetLatency() - 1 }
        // With the target 10 s below, it jumps forward to catch up.
        player.setTargetLatency(player.getLatency() - 10)
        waitFor("catch-up jump") { player.getLatency() < player.getTargetLatency() + 1 }
        // Beyond the rate threshold (0.5 s) they play at their rates; without a fall-back, at normal speed.
        player.setTargetLatency(player.getLatency() - 2)
        // The target 2 s below the latency lies past 0.5 s but short of 5 s, so catch-up plays at
        // speed 1.2 instead of jumping.
        waitFor("catch-up rate") { exo.playbackParameters.speed == 1.2f }
        // With the target 4 s above, fall-back plays at 0.95.
        player.setTargetLatency(player.getLatency() + 4)
        waitFor("fall-back rate") { exo.playbackParameters.speed == 0.95f }
        // Once the fall-back configuration is cleared, a latency below the target leaves the speed
        // at 1.
        player.setFallbackConfiguration(null)
        waitFor("no fall-back") { exo.playbackParameters.speed == 1f }
    }

    @Test
    fun playsALiveStreamByTheSynchronizedClock() {
        // Answers with epoch seconds, as decimal text, 20 s earlier than this machine's clock.
        server.createContext("/time") { // a time source 20 s behind
            val body = "${System.currentTimeMillis() / 1000 - 20}".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        live.synchronization = listOf(SynchronizationConfigurationEntry(base + "time"))
        val clock = koin.koin.get<ClockSource>()
        // The wait ends once timeOffset falls more than 15 s below the device's own difference
        // between wall clock and elapsed realtime; a source 20 s behind leaves 5 s of slack.
        waitFor("synchronization") { clock.timeOffset < System.currentTimeMillis() - SystemClock.elapsedRealtime() - 15_000 }
        // Loading only after the offset is in place makes the start point follow the synchronized
        // clock. The chunk number is the five digits after the last dash of the first chunk path,
        // e.g. "/chunk-stream0-00019.m4s" gives 19.0, within 1.
        load(SourceItem(base + "live.mpd"))
        // The stream seems 40 s old: it starts at 36 s, in chunk 19 (by the device's clock, 29).
        assertEquals(19.0, served.first { "chunk" in it }.substringAfterLast('-').take(5).toDouble(), 1.0)
    }

    @Test
    fun aLiveStreamLoadedAtOnceWaitsForTheSynchronization() {
        // A separate server whose handler sleeps 1 s before answering, so the delay stays apart
        // from the fixture server's handlers.
        val time = HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/time") { // a time source 20 s behind, answering after 1 s
                Thread.sleep(1000)
                val body = "${System.currentTimeMillis() / 1000 - 20}".toByteArray()
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.use { out -> out.write(body) }
            }
            start()
        }
        live.synchronization = listOf(SynchronizationConfigurationEntry("http://127.0.0.1:${time.address.port}/time"))
        // The finally block stops the time server even if load fails or times out.
        try {
            load(SourceItem(base + "live.mpd"))
        } finally {
            time.stop(0)
        }
        // Chunk 19 here too shows that load waited for the slow time answer; the device's clock
        // would have given chunk 29.
        assertEquals(19.0, served.first { "chunk" in it }.substringAfterLast('-').take(5).toDouble(), 1.0)
    }

    private val adaptation get() = koin.koin.get<ConfigurationSource>().configuration.adaptationConfiguration!!

    @Test
    fun limitsTheVideoBitrateInTheUnitOfEachValue() {
        // The configuration's limit (bps) applies when the player is created; the API's is in kbps.
        adaptation.maxSelectableVideoBitrate = 300_000
        // let forces the lazy player to be created, which applies the configured limit to the
        // adapter's track selector.
        val selector = player.let { koin.koin.get<ExoPlayerAdapter>().trackSelector } // the player is created here
        assertEquals(300_000, selector.parameters.maxVideoBitrate)
        player.setMaxSelectableVideoBitrate(1000)
        // 1000 kbps from the API becomes 1,000,000 bps in the selector.
        assertEquals(1_000_000, selector.parameters.maxVideoBitrate)
        player.setMaxSelectableVideoBitrate(Int.MAX_VALUE)
        // Int.MAX_VALUE must pass through unchanged instead of being multiplied by 1000 past the
        // Int range.
        assertEquals(Int.MAX_VALUE, selector.parameters.maxVideoBitrate)
    }

    @Test
    fun reportsTheBackwardBufferFromWhatIsBuffered() {
        load()
        player.seek(4.0)
        // The backward level is then polled, because what lies behind 4 s is dropped only as the
        // player goes on buffering; less than 0.5 s of video behind counts as dropped.
        waitFor("seek") { player.getCurrentTime() >= 4.0 }
        // With a backward target of 0, what lies behind the position is dropped.
        waitFor("backward level") { player.getBuffer().getLevel(BufferType.BACKWARD_DURATION, MediaType.VIDEO).level < 0.5 }
    }

    @Test
    fun withoutPreloadWaitsForPreload() {
        adaptation.preload = false
        // Called directly rather than through load(), whose wait for Ready would not end before
        // preload().
        player.load(SourceItem(base + "stream.mpd"))
        // Past ExoPlayer's check for a stuck source (about 3 s), only the first segment has loaded.
        val end = SystemClock.uptimeMillis() + 4000
        waitFor("4 s") { SystemClock.uptimeMillis() > end }
        // Only the first video segment may have been requested, and the held-back load must not
        // have been reported as an error.
        assertTrue("/chunk-stream0-00001.m4s" in served && "/chunk-stream0-00002.m4s" !in served)
        assertTrue(received<ErrorEvent>().isEmpty())
        player.preload()
        // After preload() the third segment is fetched and Ready finally arrives.
        waitFor("whole stream") { "/chunk-stream0-00003.m4s" in served && received<ReadyEvent>().isNotEmpty() }
    }
}
