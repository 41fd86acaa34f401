/*
 * Drives ExoPlayer sources built by MediaSourceProvider, and LocalPlayer in one test, against a
 * JDK HTTP server that serves the test resources plus a few manifests generated per request. Each
 * test instance gets its own Koin graph, which supplies the ExoPlayerAdapter, the EventEmitter and
 * the providers. DownloadFinishedEvent records collected from that emitter show which requests
 * were made and how each was typed. The Widevine variants inject PSSH boxes into the DASH manifest
 * or the HLS playlists, and send licence traffic to a StandInLicenceServer whose received requests
 * and granted duration the DRM tests read.
 */
package com.bitmovin.player.media.source

import android.app.Application
import android.media.MediaDrm
import com.bitmovin.player.DrmLicenseQueryException
import com.bitmovin.player.LocalPlayer
import com.bitmovin.player.api.event.data.DownloadFinishedEvent
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.listener.OnDrmDataParsedListener
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.di.ModuleFactory
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineContentHelper
import com.bitmovin.player.offline.OfflineContentManager
import com.bitmovin.player.offline.OfflineContentManagerListener
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.storage.OfflineStore
import com.bitmovin.player.offline.storage.ThumbnailTrackIdentifier
import com.bitmovin.player.offline.storage.TrackState
import com.bitmovin.player.waitFor
import com.fenlelio.hosts.StandInDecoders
import com.fenlelio.hosts.StandInLicenceServer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import com.google.android.exoplayer2.offline.Download
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

/** Sources built by MediaSourceProvider as LocalPlayer does, played from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MediaSourceProviderTest {
    /**
     * Two levels up from /dash/stream.mpd is the resources root. Paths such as hls/stream.m3u8 and
     * ads/ad.mp4 resolve under it, both here and from request paths.
     */
    private val resources = File(javaClass.getResource("/dash/stream.mpd")!!.toURI()).parentFile.parentFile
    /**
     * Base64 of a complete Widevine PSSH box whose data is the bytes of kid1. pssh2 differs only
     * in that data, so the two keys of keyedPlaylist can be told apart in DRM events.
     */
    private val pssh = Base64.getEncoder().encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "kid1".toByteArray()))
    private val pssh2 = Base64.getEncoder().encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "kid2".toByteArray()))
    /**
     * Port 0 lets the system choose a free port, which base reads back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Generated paths come first, and any other path is looked up as a file under
            // resources; a missing file leaves bytes null. The audio rendition reuses the media
            // playlist with seg renamed to a, so its segments (a0.ts for seg0.ts) can be told
            // apart by name.
            val bytes = when (path) {
                "/dash/wv.mpd" -> protectedManifest()
                "/hls/wv.m3u8" -> protectedMasterPlaylist()
                "/hls/keys.m3u8" -> keyedPlaylist()
                "/hls/audio.m3u8" -> File(resources, "hls/stream.m3u8").readText().replace("seg", "a").toByteArray()
                // As ffmpeg writes it: the audio rendition's playlist is an audio-only variant too.
                "/hls/master.m3u8" -> ("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"a\",DEFAULT=YES,URI=\"audio.m3u8\"\n" +
                    "#EXT-X-STREAM-INF:BANDWIDTH=100000,AUDIO=\"a\"\nstream.m3u8\n" +
                    "#EXT-X-STREAM-INF:BANDWIDTH=50000,CODECS=\"mp4a.40.2\",AUDIO=\"a\"\naudio.m3u8\n").toByteArray()
                else -> File(resources, path).takeIf { it.isFile }?.readBytes()
            }
            // With HttpServer, a length of -1 means no body, which is how the 404 is sent.
            exchange.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"
    private val licenceServer = StandInLicenceServer()
    /**
     * A separate koinApplication rather than the global one, so every test instance builds its own
     * graph and tearDown can close it.
     */
    private val koin = koinApplication {
        androidContext(RuntimeEnvironment.getApplication() as Application)
        modules(ModuleFactory().createPlayerModule())
    }
    private val adapter = koin.koin.get<ExoPlayerAdapter>()
    /**
     * Filled from the player's threads and read by the test thread, so every access locks the
     * list.
     */
    private val downloads = mutableListOf<DownloadFinishedEvent>()

    init {
        StandInDecoders.register()
        // Registered in init so that the first request of any test is already recorded.
        koin.koin.get<EventEmitter>().addEventListener(DownloadFinishedEvent::class) { event -> synchronized(downloads) { downloads.add(event) } }
    }

    @After
    fun tearDown() {
        // The player is released before the graph and the servers it loads from are closed.
        adapter.player.release()
        koin.close()
        server.stop(0)
        licenceServer.close()
    }

    /**
     * Inserts a Widevine ContentProtection carrying pssh right after the opening tag of every
     * AdaptationSet. [^>]* stops the match at the tag's own >, and $1 puts the tag back, so its
     * attributes stay.
     */
    private fun protectedManifest() = File(resources, "dash/stream.mpd").readText().replace(
        Regex("(<AdaptationSet [^>]*>)"),
        "$1<ContentProtection schemeIdUri=\"urn:uuid:${C.WIDEVINE_UUID}\"><cenc:pssh>$pssh</cenc:pssh></ContentProtection>",
    ).toByteArray()

    /**
     * A master playlist with one variant, stream.m3u8, whose Widevine key comes only as a session
     * key carrying pssh in a data URI.
     */
    private fun protectedMasterPlaylist() = ("#EXTM3U\n#EXT-X-SESSION-KEY:METHOD=SAMPLE-AES-CTR,KEYFORMATVERSIONS=\"1\"," +
        "KEYFORMAT=\"urn:uuid:${C.WIDEVINE_UUID}\",URI=\"data:text/plain;base64,$pssh\"\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=100000\nstream.m3u8\n").toByteArray()

    /** The HLS media playlist with a Widevine key before its segments and another after them. */
    private fun keyedPlaylist() = File(resources, "hls/stream.m3u8").readText().let { playlist ->
        val key = { box: String -> "#EXT-X-KEY:METHOD=SAMPLE-AES-CTR,KEYFORMAT=\"urn:uuid:${C.WIDEVINE_UUID}\",URI=\"data:text/plain;base64,$box\"\n" }
        // Everything from the first #EXTINF up to #EXT-X-ENDLIST, which is the segment list
        // without the header or the end tag.
        val segments = playlist.substring(playlist.indexOf("#EXTINF"), playlist.indexOf("#EXT-X-ENDLIST"))
        // For segments seg0 and seg1 the result is: header, key pssh, seg0, seg1, key pssh2, seg0,
        // seg1, end tag. The same segments are played twice, under two keys.
        playlist.replace(segments, key(pssh) + segments + key(pssh2) + segments)
    }.toByteArray()

    /**
     * Hands the source straight to the adapter's ExoPlayer, so these tests exercise
     * MediaSourceProvider without LocalPlayer's own loading.
     */
    private fun play(item: SourceItem) {
        val source = koin.koin.get<MediaSourceProvider>()
            .createMediaSource(item, adapter.bandwidthMeter, adapter.compositeLoaderFactory)
        adapter.player.setMediaSource(source)
        adapter.player.prepare()
    }

    /**
     * Returns a new list taken under the lock, so callers can iterate it while events keep
     * arriving.
     */
    private fun downloaded(type: HttpRequestType) = synchronized(downloads) { downloads.filter { it.downloadType == type } }

    @Test
    fun dashHlsAndProgressiveSourcesLoad() {
        // Expected durations are in milliseconds. A value of 0 for the progressive file lets any
        // positive duration pass; otherwise the player's duration must be within 100 of it, so
        // 5950 passes for 6000.
        for ((path, duration) in listOf("dash/stream.mpd" to 6000L, "hls/stream.m3u8" to 2000L, "ads/ad.mp4" to 0L)) {
            play(SourceItem(base + path))
            waitFor("$path ready") { adapter.player.playbackState == Player.STATE_READY }
            assertTrue(path, adapter.player.duration > 0 && (duration == 0L || Math.abs(adapter.player.duration - duration) < 100))
        }
        // single() also asserts that the three loads made exactly one DASH manifest request, and
        // its size must equal the fixture's length in bytes.
        val manifest = downloaded(HttpRequestType.MANIFEST_DASH).single()
        assertEquals(200, manifest.httpStatus)
        assertEquals(File(resources, "dash/stream.mpd").length(), manifest.size)
        assertTrue(manifest.isSuccess)
        // Only hls/stream.m3u8 was requested for HLS, so this shows that the playlist a source
        // starts from is reported as a master playlist download.
        assertTrue(downloaded(HttpRequestType.MANIFEST_HLS_MASTER).isNotEmpty())
    }

    @Test
    fun hlsSegmentsAreTypedByTheirRendition() {
        play(SourceItem(base + "hls/master.m3u8"))
        // Maps each URL's last path segment to its type; for a name downloaded twice, associate
        // keeps the later event.
        val types = { synchronized(downloads) { downloads.associate { it.url.substringAfterLast('/') to it.downloadType } } }
        // Waits for the first segment of the video variant and the first segment of the audio
        // rendition.
        waitFor("segments") { types().keys.containsAll(listOf("seg0.ts", "a0.ts")) }
        assertEquals(HttpRequestType.MEDIA_VIDEO, types()["seg0.ts"])
        assertEquals(HttpRequestType.MEDIA_AUDIO, types()["a0.ts"])
    }

    @Test
    fun theLocalPlayerReportsEachWidevineKeyOfAnHlsPlaylistOnce() {
        val parsed = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Each event's data is turned back into Base64 so it compares directly with pssh and
        // pssh2; the whole PSSH box is what gets reported.
        koin.koin.get<EventEmitter>().addEventListener(OnDrmDataParsedListener { parsed += Base64.getEncoder().encodeToString(it.data.data) })
        val player = koin.koin.get<LocalPlayer>()
        player.load(SourceItem(base + "hls/stream.m3u8"))
        waitFor("ready") { adapter.player.playbackState == Player.STATE_READY }
        // An unprotected playlist must report nothing, so any later entries come from keys.m3u8.
        assertEquals(emptyList<String>(), parsed)
        player.load(SourceItem(base + "hls/keys.m3u8"))
        waitFor("DRM data") { parsed.size >= 2 }
        // When checked, the list must be exactly pssh then pssh2: one entry per key tag in
        // playlist order, not one per segment.
        assertEquals(listOf(pssh, pssh2), parsed)
        player.destroy()
    }

    @Test
    fun widevineLicenceRequestReachesTheLicenceServerWithItsHeadersAndType() {
        val drm = WidevineConfiguration(licenceServer.url).apply { httpHeaders = mutableMapOf("X-Customer" to "c1") }
        play(SourceItem(base + "dash/wv.mpd").apply { addDRMConfiguration(drm) })
        // The DRM_LICENSE_WIDEVINE download event marks the licence request as finished, after
        // which licenceServer.received holds that request.
        waitFor("licence") { downloaded(HttpRequestType.DRM_LICENSE_WIDEVINE).isNotEmpty() }
        val request = licenceServer.received.first()
        assertEquals("c1", request.headers.getFirst("X-Customer"))
        // Decoding and re-encoding pssh gives back the same text, so the body must end with the
        // manifest's PSSH box in standard Base64.
        assertTrue(request.body, request.body.endsWith(Base64.getEncoder().encodeToString(Base64.getDecoder().decode(pssh))))
        assertEquals(200, downloaded(HttpRequestType.DRM_LICENSE_WIDEVINE).first().httpStatus)
    }

    @Test
    fun licenceServerHttpErrorIsALicenceRequestError() {
        val errors = mutableListOf<ErrorEvent>()
        koin.koin.get<EventEmitter>().addEventListener(ErrorEvent::class) { errors += it }
        // No file exists behind this licence URL, so the resource server answers 404.
        play(SourceItem(base + "dash/wv.mpd").apply { addDRMConfiguration(WidevineConfiguration(base + "licence")) })
        waitFor("DRM error") { errors.isNotEmpty() }
        // The error must carry code 3011, the one this test expects for a failed licence request,
        // and its message must name the HTTP status.
        assertEquals(3011, errors.first().code)
        assertTrue(errors.first().message, errors.first().message.contains("404"))
    }

    @Test
    fun offlineLicenceIsDownloadedRenewedAndReleased() {
        // Holds one entry per licence update and one per error, so comparing the whole list also
        // proves that no error occurred.
        val updated = mutableListOf<String>()
        val listener = object : OfflineContentManagerListener {
            override fun onCompleted(sourceItem: SourceItem, options: OfflineContentOptions) {}
            override fun onError(sourceItem: SourceItem, code: Int, message: String?) { updated += "error $message" }
            override fun onProgress(sourceItem: SourceItem, progress: Float) {}
            override fun onOptionsAvailable(sourceItem: SourceItem, options: OfflineContentOptions) {}
            override fun onDrmLicenseUpdated(sourceItem: SourceItem) { updated += "licence" }
            override fun onSuspended(sourceItem: SourceItem) {}
            override fun onResumed(sourceItem: SourceItem) {}
        }
        val item = SourceItem(base + "dash/wv.mpd").apply { addDRMConfiguration(WidevineConfiguration(licenceServer.url)) }
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "offline").path
        val manager = OfflineContentManager.getOfflineContentManager(item, folder, "wv", listener, RuntimeEnvironment.getApplication())
        manager.downloadLicense()
        waitFor("offline licence") { updated.isNotEmpty() }
        assertEquals(listOf("licence"), updated)
        // The first licence reports 3600. After licenceServer.duration is set to 7200, the renewal
        // reports 7200, so this value follows what the server grants.
        assertEquals(3600L, manager.getRemainingOfflineLicenseDuration().licenseDuration)
        // With a track stored, the licence is renewed from its key set id.
        val tracks = OfflineStore(OfflineContentHelper.getStorageFolder(OfflineContent(item, folder, "wv")))
        // A completed thumbnail track is enough stored state for the renewal to reuse the
        // licence's key set id.
        tracks.save(listOf(TrackState(ThumbnailTrackIdentifier, Download.STATE_COMPLETED)))
        licenceServer.duration = 7200
        manager.renewOfflineLicense()
        waitFor("renewal") { updated.size == 2 }
        assertEquals(listOf("licence", "licence"), updated)
        assertEquals(7200L, manager.getRemainingOfflineLicenseDuration().licenseDuration)
        // Renewing with no track stored (the downloads wait for the player's licence) drops the licence.
        tracks.save(emptyList())
        manager.renewOfflineLicense()
        // The renewal still reports an update, but afterwards there is no licence left to query.
        waitFor("renewal without tracks") { updated.size == 3 }
        assertThrows(DrmLicenseQueryException::class.java) { manager.getRemainingOfflineLicenseDuration() }
        // A new licence is downloaded so that there is one to release.
        manager.downloadLicense()
        waitFor("second licence") { updated.size == 4 }
        manager.releaseLicense()
        waitFor("release") { updated.size == 5 }
        // The release is the licence server's last request, with the MediaDrm release key type in
        // the body's prefix.
        assertTrue(licenceServer.received.last().body.startsWith("request ${MediaDrm.KEY_TYPE_RELEASE} "))
        assertThrows(DrmLicenseQueryException::class.java) { manager.getRemainingOfflineLicenseDuration() }
        manager.release()

        // An HLS master playlist carries the key as a session key.
        val hlsItem = SourceItem(base + "hls/wv.m3u8").apply { addDRMConfiguration(WidevineConfiguration(licenceServer.url)) }
        val hls = OfflineContentManager.getOfflineContentManager(hlsItem, folder, "wv-hls", listener, RuntimeEnvironment.getApplication())
        hls.downloadLicense()
        // The count reaches 6: one each for the download, the renewal, the renewal without tracks,
        // the second download, the release and this download.
        waitFor("HLS licence") { updated.size == 6 }
        // licenceServer.duration is still 7200 from the renewal above, which is why this licence
        // reports 7200.
        assertEquals(7200L, hls.getRemainingOfflineLicenseDuration().licenseDuration)
        hls.release()
    }
}
