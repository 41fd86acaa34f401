package com.fenlelio.hosts

import android.graphics.Bitmap
import android.graphics.Canvas
import com.bitmovin.analytics.bitmovin.player.BitmovinPlayerCollector
import com.bitmovin.player.BitmovinPlayerView
import com.bitmovin.player.analytics.AnalyticsReporter
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.api.event.listener.OnAudioAddedListener
import com.bitmovin.player.api.event.listener.OnAudioChangedListener
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnPausedListener
import com.bitmovin.player.api.event.listener.OnPlayListener
import com.bitmovin.player.api.event.listener.OnReadyListener
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.api.event.listener.OnStallEndedListener
import com.bitmovin.player.api.event.listener.OnStallStartedListener
import com.bitmovin.player.api.event.listener.OnVideoPlaybackQualityChangedListener
import com.bitmovin.player.core.playback.LicenseService
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.fenlelio.FenlelioPackage
import com.fenlelio.GolTv.R
import com.fenlelio.TestPromise
import com.fenlelio.player.bitmovin.BitmovinModule
import com.fenlelio.player.bitmovin.BitmovinPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start, with this example doing the React Native host's part (its JavaScript runtime
 * needs Android's native libraries): it creates the package's modules on the app's context, calls
 * Bitmovin.play with the command line's arguments, opens the screen the module starts, lets it play,
 * prints what happens, saves a screenshot, then calls isOpen and close. README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        StandInDecoders.register()
        val licensing = StandInServer.licensingServer()
        val collector = StandInServer.collector()
        System.setProperty(LicenseService.SERVER_URL_PROPERTY, licensing.url)
        System.setProperty(AnalyticsReporter.ENDPOINT_PROPERTY, collector.url)
        System.setProperty(BitmovinPlayerCollector.BACKEND_URL_PROPERTY, collector.url)

        val app = RuntimeEnvironment.getApplication()
        val modules = FenlelioPackage().createNativeModules(ReactApplicationContext(app))
        val bitmovin = modules.filterIsInstance<BitmovinModule>().single()
        val options = JavaOnlyMap().apply {
            putString("account_id", System.getProperty("accountId", "42"))
            putString("title", System.getProperty("title", "Example"))
        }
        bitmovin.play(
            System.getProperty("contentId", "example"), System.getProperty("dashUrl"), System.getProperty("hlsUrl"),
            System.getProperty("title", "Example"), System.getProperty("description"), null,
            System.getProperty("autoPlay", "true").toBoolean(), null, null, System.getProperty("email"), null, options,
        )

        val intent = shadowOf(app).nextStartedActivity
        println("Bitmovin.play started ${intent.component?.className} with ${intent.extras?.keySet()?.sorted()}")
        val controller = Robolectric.buildActivity(BitmovinPlayerActivity::class.java, intent).create()
        val activity = controller.get()
        val player = activity.findViewById<BitmovinPlayerView>(R.id.bitmovinPlayerView)!!.getPlayer()
        listOf<EventListener<*>>(
            OnSourceLoadedListener { println("event: source loaded ${it.sourceItem?.title}") },
            OnReadyListener { println("event: ready") },
            OnPlayListener { println("event: play at ${it.time}") },
            OnPausedListener { println("event: paused") },
            OnStallStartedListener { println("event: stall started") },
            OnStallEndedListener { println("event: stall ended") },
            OnAudioAddedListener { println("event: audio added ${it.audioTrack.language}") },
            OnAudioChangedListener { println("event: audio changed to ${it.newAudioTrack.language}") },
            OnVideoPlaybackQualityChangedListener { println("event: video quality ${it.newVideoQuality?.bitrate}") },
            OnErrorListener { println("event: error ${it.code} ${it.message}") },
            OnSourceUnloadedListener { println("event: source unloaded") },
        ).forEach { player.addEventListener(it) }
        controller.start().postCreate(null).resume().visible()

        // Loops for the number of wall-clock seconds in the seconds property, 10 by default. Each
        // pass idles the main looper for 50 ms of its clock but sleeps only 10 ms.
        val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "10").toLong()
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        println("after playing: time ${player.currentTime} s of ${player.duration} s, playing ${player.isPlaying}")

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val screenshot = File(System.getProperty("screenshot", "target/start-screen.png")).absoluteFile
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $screenshot")

        println("licence requests: ${licensing.received}")
        collector.received.forEach { println("analytics call: $it") }
        for (call in listOf("isOpen", "close", "isOpen")) {
            val promise = TestPromise()
            if (call == "close") bitmovin.close(promise) else bitmovin.isOpen(promise)
            println("$call: ${promise.value}")
        }
        controller.pause().stop().destroy()
        licensing.close()
        collector.close()
    }
}
