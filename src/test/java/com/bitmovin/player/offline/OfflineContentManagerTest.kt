/*
 * Runs OfflineContentManager, BitmovinDownloadService and DashDownloadHandler against DASH
 * fixtures on a local HTTP server, with LicenseService pointed through a system property at a
 * licensing server from StandInServer. Listener callbacks are recorded as strings in events, which
 * every timeout reports. waitFor turns each service intent the app starts into a start command on
 * one service controller, and destroys that controller once the service stops itself. The manager
 * is created lazily, after connect has set the property, and released in stop only if it was made.
 */
package com.bitmovin.player.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.core.playback.LicenseService
import com.bitmovin.player.offline.download.DashDownloadHandler
import com.bitmovin.player.offline.download.DownloadListener
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.service.BitmovinDownloadService
import com.fenlelio.hosts.StandInServer
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * The offline workflow of OfflineContentManager against the DASH fixture on a local server, behind
 * the downloads' licence check.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineContentManagerTest {
    /**
     * TemporaryFolder gives each test an empty root for the manager's storage and removes it
     * afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A relative path, so the tests must run with the module directory as the working directory.
     */
    private val fixtures = File("src/test/resources/dash")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = File(fixtures, exchange.requestURI.path.removePrefix("/")).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val licensing = StandInServer.licensingServer()
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Set by both onOptionsAvailable and onCompleted. fetchOptions clears it before asking, so the
     * wait there only ends on a fresh callback.
     */
    private var options: OfflineContentOptions? = null
    /**
     * Null while no service runs. waitFor and some tests set it, and stop destroys whatever is
     * left.
     */
    private var service: ServiceController<BitmovinDownloadService>? = null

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

    /**
     * The thumbnail track makes the options include a thumbnailOption, which downloadAll
     * dereferences with !!.
     */
    private val sourceItem = SourceItem("$base/stream.mpd").apply { setThumbnailTrack("$base/thumbs.vtt") }
    // Made on first use only: a manager that a test leaves unused would stay busy in the shared registry.
    private val managerDelegate = lazy {
        OfflineContentManager.getOfflineContentManager(sourceItem, folder.root.path, "content1", listener, context)
    }
    private val manager by managerDelegate

    @Before
    fun connect() {
        // Set before the test body runs, and so before the lazy manager or any service can read
        // it.
        System.setProperty(LicenseService.SERVER_URL_PROPERTY, licensing.url)
        // A device whose network reaches the internet (the default requirement of the downloads).
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    }

    @After
    fun stop() {
        // Reading manager would create one here, so the delegate is checked first.
        if (managerDelegate.isInitialized()) manager.release()
        service?.destroy()
        server.stop(0)
        licensing.close()
        // Cleared so that the property does not carry over into other test classes in the same
        // JVM.
        System.clearProperty(LicenseService.SERVER_URL_PROPERTY)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // A 20-second real-time deadline. Each round advances the main looper by 50 ms and then
        // sleeps 10 ms so background threads can run.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return
            // The started service runs as the system would run it: one instance, destroyed once it stops itself.
            shadowOf(context).nextStartedService?.let {
                // The first intent creates the controller and later ones reuse it; every start
                // uses flags 0 and start id 1.
                service = (service ?: Robolectric.buildService(BitmovinDownloadService::class.java).create()).withIntent(it).startCommand(0, 1)
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // A self-stopped service is destroyed and forgotten, so the next intent creates a
            // fresh one and tests can wait for service to become null.
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; events: $events")
    }

    private fun fetchOptions(): OfflineContentOptions {
        options = null
        manager.getOptions()
        waitFor("options") { options != null }
        return options!!
    }

    /**
     * Marks every video and audio entry and the thumbnail for download, then submits the options;
     * it does not wait for any result.
     */
    private fun downloadAll(): OfflineContentOptions {
        val options = fetchOptions()
        (options.videoOptions + options.audioOptions).forEach { it.action = OfflineOptionEntryAction.DOWNLOAD }
        options.thumbnailOption!!.action = OfflineOptionEntryAction.DOWNLOAD
        manager.process(options)
        return options
    }

    @Test
    fun optionsListTheTracksAndDownloadsWaitForTheLicence() {
        val options = fetchOptions()
        // The fixture is expected to offer one video track 48 high, and audio tracks es then en.
        assertEquals(listOf(48), options.videoOptions.map { it.height })
        assertEquals(listOf("es", "en"), options.audioOptions.map { it.language })
        assertEquals(OfflineOptionEntryState.NOT_DOWNLOADED, options.videoOptions[0].state)

        // The licensing server's stand-in refuses, so the registry stays inactive and the tracks are
        // held, not downloaded; the refusal reaches the listener.
        downloadAll()
        // The system may run the managers' idle callbacks between the service's creation and its start
        // command; the service stays until its licence check is answered.
        val refusal = "error 1016 Error 1016: License key not valid for this domain"
        // Created but not started here; waitFor below feeds any start intent to this controller.
        service = Robolectric.buildService(BitmovinDownloadService::class.java).create()
        repeat(10) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        // Fails only if the service stopped itself while the refusal had not yet reached the
        // listener.
        assertFalse(events.toString(), shadowOf(service!!.get()).isStoppedBySelf && refusal !in events)
        waitFor("the refusal") { refusal in events }
        // About 2 s more of looper time (40 rounds of 50 ms) without completion shows that the
        // held tracks are not downloaded later.
        repeat(40) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        assertFalse(events.toString(), "completed" in events)
        // After the refusal, the audio entry reports SUSPENDED rather than NOT_DOWNLOADED.
        assertEquals(OfflineOptionEntryState.SUSPENDED, fetchOptions().audioOptions[0].state)
    }

    @Test
    fun theServiceStaysUntilItsLicenceCheckIsAnswered() {
        // Started directly, with no manager and nothing queued.
        service = Robolectric.buildService(BitmovinDownloadService::class.java).create().startCommand(0, 1)
        // Nothing is to download; unless the check has been answered, the service stays.
        service!!.get().onRequirementsStateChanged(RequirementsWatcher(context, { _, _ -> }, Requirements(0)), 0)
        // Fails only if the service stopped itself before the licensing server received any
        // request.
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf && licensing.received.isEmpty())
        // Once the check is answered and the service stops itself, waitFor destroys the controller
        // and sets service to null.
        waitFor("the service to stop") { service == null }
    }

    @Test
    fun fewerSegmentDownloadsCanBeConfigured() {
        // The service's creation sets the registry's segment pool up with the default configuration.
        service = Robolectric.buildService(BitmovinDownloadService::class.java).create()
        for (segments in listOf(1, 3)) {
            // Each configuration change leaves a start intent, delivered to the same created
            // service with start id 1 and then 3.
            OfflineContentManager.setOfflineConfiguration(context, OfflineConfiguration(maxSimultaneousSegmentDownloads = segments))
            // No assertion follows: the test passes when both start commands complete without
            // throwing.
            service!!.withIntent(shadowOf(context).nextStartedService).startCommand(0, segments)
        }
    }

    @Test
    fun aManifestThatFailsToLoadEndsTheLoading() {
        // The handler is built directly for a manifest path that has no fixture, so preparing it
        // fails at the server.
        val handler = DashDownloadHandler(OfflineContent(SourceItem("$base/missing.mpd"), folder.root.path, "content2"), "test", context, 0)
        handler.setListener(object : DownloadListener {
            override fun onError(code: Int, vararg args: String?) { events += "error $code" }
            override fun onCompleted() {}
            override fun onStopped() {}
            override fun onResumed() {}
            override fun onSuspended() {}
            override fun onProgress(progress: Float) {}
        })
        // 1020 is the code the handler's listener receives when its manifest fails to prepare, and
        // loading must have ended by then.
        waitFor("the prepare error") { "error 1020" in events }
        assertFalse(handler.isLoading)
        handler.release()
    }
}
