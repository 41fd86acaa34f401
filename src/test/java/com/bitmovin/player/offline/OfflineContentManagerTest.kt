package com.bitmovin.player.offline

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.offline.download.CacheRegistry
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.service.BitmovinDownloadService
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.Util
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The offline workflow of OfflineContentManager against the DASH fixture on a local server. */
@RunWith(RobolectricTestRunner::class)
class OfflineContentManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val fixtures = File("src/test/resources/dash")
    private val segmentGate = CountDownLatch(1).apply { countDown() }
    private var gate = segmentGate
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path.startsWith("/chunk")) gate.await(10, TimeUnit.SECONDS)
            val bytes = File(fixtures, exchange.requestURI.path.removePrefix("/")).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private var options: OfflineContentOptions? = null

    private val listener = object : OfflineContentManagerListener {
        override fun onCompleted(sourceItem: SourceItem, options: OfflineContentOptions) {
            events += "completed"; this@OfflineContentManagerTest.options = options
        }
        override fun onError(sourceItem: SourceItem, code: Int, message: String?) { events += "error $code $message" }
        override fun onProgress(sourceItem: SourceItem, progress: Float) { events += "progress" }
        override fun onOptionsAvailable(sourceItem: SourceItem, options: OfflineContentOptions) {
            this@OfflineContentManagerTest.options = options
        }
        override fun onDrmLicenseUpdated(sourceItem: SourceItem) { events += "licence" }
        override fun onSuspended(sourceItem: SourceItem) { events += "suspended" }
        override fun onResumed(sourceItem: SourceItem) { events += "resumed" }
    }

    private val sourceItem = SourceItem("$base/stream.mpd").apply { setThumbnailTrack("$base/thumbs.vtt") }
    private val manager by lazy {
        OfflineContentManager.getOfflineContentManager(sourceItem, folder.root.path, "content1", listener, context)
    }

    @Before
    fun connect() {
        // A device whose network reaches the internet (the default requirement of the downloads).
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    }

    @After
    fun stop() {
        manager.release()
        server.stop(0)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return
            // The started service runs as the system would run it.
            shadowOf(context).nextStartedService?.let { startService(it) }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; events: $events")
    }

    private fun startService(intent: Intent) {
        Robolectric.buildService(BitmovinDownloadService::class.java, intent).create().startCommand(0, 1)
    }

    private fun fetchOptions(): OfflineContentOptions {
        options = null
        manager.getOptions()
        waitFor("options") { options != null }
        return options!!
    }

    private fun downloadAll(): OfflineContentOptions {
        val options = fetchOptions()
        (options.videoOptions + options.audioOptions).forEach { it.action = OfflineOptionEntryAction.DOWNLOAD }
        options.thumbnailOption!!.action = OfflineOptionEntryAction.DOWNLOAD
        manager.process(options)
        return options
    }

    @Test
    fun downloadedContentReadsBackFromTheCacheWithTheServerStopped() {
        val options = fetchOptions()
        assertEquals(listOf(48), options.videoOptions.map { it.height })
        assertEquals(listOf("es", "en"), options.audioOptions.map { it.language })
        assertEquals(OfflineOptionEntryState.NOT_DOWNLOADED, options.videoOptions[0].state)

        downloadAll()
        waitFor("completion") { "completed" in events }
        assertTrue(events.indexOf("progress") < events.indexOf("completed"))
        // Completion follows the progress; the entries' states follow the downloads' own reports.
        waitFor("downloaded states") { fetchOptions().audioOptions[1].state == OfflineOptionEntryState.DOWNLOADED }
        val thumbnails = File(folder.root, "content1/thumbnails.vtt")
        assertArrayEquals(File(fixtures, "thumbs.vtt").readBytes(), thumbnails.readBytes())
        assertTrue(manager.getUsedStorage() > 0)

        // The offline item names this content's cache; with the server gone its data still reads back.
        server.stop(0)
        val item = manager.getOfflineSourceItem()!!
        manager.release()
        val offline = CacheDataSource(CacheRegistry.getCache(item.cacheDirectory), null)
        for (name in listOf("stream.mpd", "init-stream0.m4s", "chunk-stream0-00003.m4s", "chunk-stream2-00003.m4s")) {
            offline.open(DataSpec(Uri.parse("$base/$name")))
            assertArrayEquals(name, File(fixtures, name).readBytes(), Util.readToEnd(offline))
            offline.close()
        }
    }

    @Test
    fun suspendHoldsTheDownloadsUntilResumed() {
        gate = CountDownLatch(1)
        downloadAll()
        waitFor("download start") { events.isNotEmpty() }
        manager.suspend()
        gate.countDown()
        waitFor("suspension") { "suspended" in events }
        repeat(20) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
        assertFalse("completed" in events)

        manager.resume()
        waitFor("completion") { "completed" in events }
        assertTrue(events.indexOf("resumed") in events.indexOf("suspended") until events.indexOf("completed"))
    }

    @Test
    fun deletingTheTracksAndTheThumbnailFreesTheStorage() {
        downloadAll()
        waitFor("completion") { "completed" in events }
        val thumbnails = File(folder.root, "content1/thumbnails.vtt")
        assertTrue(thumbnails.exists())

        val options = fetchOptions()
        assertEquals(OfflineOptionEntryState.DOWNLOADED, options.thumbnailOption!!.state)
        (options.videoOptions + options.audioOptions).forEach { it.action = OfflineOptionEntryAction.DELETE }
        options.thumbnailOption!!.action = OfflineOptionEntryAction.DELETE
        manager.process(options)
        waitFor("deletion") {
            manager.getUsedStorage() == 0L && !thumbnails.exists() &&
                fetchOptions().videoOptions[0].state == OfflineOptionEntryState.NOT_DOWNLOADED
        }
    }
}
