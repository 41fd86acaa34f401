/*
 * Drives BitmovinPlayer through a cast session with StandInCastReceiver under Robolectric and
 * checks what the player sends to the receiver and what it reads back. castingPlayer builds a
 * player with one source item carrying title, description, poster and an English subtitle, opens
 * the route chooser with castVideo and picks the receiver. Where a check depends on the receiver's
 * queued answers, the test posts a read to the main looper and idles it. setUp and tearDown share
 * the licensing server and the system property, unplug the receiver and clear global router state,
 * so no session or route carries into the next test.
 */
package com.bitmovin.player.cast

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.api.event.data.CastStartedEvent
import com.bitmovin.player.api.event.listener.OnCastAvailableListener
import com.bitmovin.player.api.event.listener.OnCastUnavailableListener
import com.bitmovin.player.cast.remote.CastSessionController
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.core.events.PlayerEventEmitter
import com.bitmovin.player.core.playback.LicenseService
import com.fenlelio.hosts.StandInCastReceiver
import com.fenlelio.hosts.StandInServer
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Casting through BitmovinPlayer to a stand-in receiver. The player begins behind its licence check, which the stand-in
 * licensing server refuses; the main looper is paused, so each step up to the first idle runs before the refusal.
 */
@RunWith(RobolectricTestRunner::class)
class CastSessionTest {
    /**
     * A new licensing server is created for each test; setUp passes its url through a system
     * property, and tearDown closes it.
     */
    private val server = StandInServer.licensingServer()
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        // The property is set before any player is built in the test and is cleared again in
        // tearDown.
        System.setProperty(LicenseService.SERVER_URL_PROPERTY, server.url)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        StandInCastReceiver.unplug()
        // Robolectric resets android.media.MediaRouter after each test, but not the router androidx keeps over it.
        androidx.mediarouter.media.MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
        System.clearProperty(LicenseService.SERVER_URL_PROPERTY)
        server.close()
    }

    private fun castingPlayer(receiver: StandInCastReceiver): BitmovinPlayer {
        // The shared cast manager is rebound to this test's activity before the player checks
        // availability.
        BitmovinCastManager.getInstance().updateContext(activity)
        val source = SourceItem("https://cdn.test/stream.m3u8").apply {
            title = "Title"
            description = "Description"
            setPosterSource("https://cdn.test/poster.png")
            addSubtitleTrack(SubtitleTrack("https://cdn.test/en.vtt", "English", "sub-en", false, "en"))
        }
        // The source item is the only one in the configuration, so it is the media the session
        // loads on the receiver.
        val player = BitmovinPlayer(activity, PlayerConfiguration().apply { sourceConfiguration!!.addSourceItem(source) })
        assertTrue(player.isCastAvailable())

        player.castVideo()
        // castVideo commits the route chooser as a fragment transaction; running pending
        // transactions at once lets the lookup by tag find the dialog.
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("MediaRouteChooserDialogFragment"))
        // Picking the receiver in the open dialog starts the session, so the returned player is
        // already casting.
        receiver.pick()
        return player
    }

    @Test
    fun castVideoLoadsTheSourceOnTheReceiverWhichTakesTheCommands() {
        // Seeds the receiver with one Spanish audio track whose id is audio-es, giving setAudio a
        // remote track to switch to.
        val receiver = StandInCastReceiver.plugIn().apply { audioTracks.put(JSONObject().put("id", "audio-es").put("lang", "es")) }
        val player = castingPlayer(receiver)

        // CastStartedEvent made the session scope load the source, with its metadata, on the receiver.
        assertEquals(listOf("load"), receiver.commands)
        val metadata = receiver.media!!.metadata!!
        assertEquals("Title", metadata.getString("title"))
        assertEquals("Description", metadata.getString("description"))
        assertEquals("https://cdn.test/poster.png", metadata.images.single().url.toString())
        assertTrue(player.isCasting())

        player.play()
        player.seek(30.0)
        player.pause()
        player.setSubtitle("sub-en")
        player.setAudio("audio-es")
        // Read after the receiver's answers and before the licence refusal, which is posted later.
        var audio = listOf<String?>()
        // Collects each available track's language, then the selected audio id, so one Spanish
        // track with audio-es selected yields ["es", "audio-es"].
        Handler(Looper.getMainLooper()).post { audio = player.availableAudio.map { it.language } + player.audio?.id }
        ShadowLooper.idleMainLooper()

        // Only these four command kinds are compared, because the receiver also logs others, such
        // as the initial load. The first word before a space names the command, so "seek 30.0"
        // counts as seek.
        assertEquals(
            listOf("play", "seek 30.0", "pause", "setSubtitle sub-en"),
            receiver.commands.filter { it.split(" ")[0] in setOf("play", "seek", "pause", "setSubtitle") },
        )
        assertEquals("sub-en", receiver.subtitleId)
        assertEquals(listOf("es", "audio-es"), audio)
    }

    @Test
    fun aSubtitleTheReceiverRemovesLeavesTheList() {
        val player = castingPlayer(StandInCastReceiver.plugIn())
        // Read right after the session starts, while the English subtitle added in castingPlayer
        // is still listed.
        val before = player.availableSubtitles.map { it.id }
        player.removeSubtitle("sub-en")
        // Read after the receiver's answers and before the licence refusal, which is posted later.
        var after = listOf<String?>()
        Handler(Looper.getMainLooper()).post { after = player.availableSubtitles.map { it.id } }
        ShadowLooper.idleMainLooper()

        assertTrue("sub-en" in before)
        assertFalse("sub-en" in after)
    }

    @Test
    fun timeFollowsTheReceiverAndCastStopReturnsToTheLocalPlayer() {
        val receiver = StandInCastReceiver.plugIn()
        val player = castingPlayer(receiver)

        // currentTime must equal 12.0 exactly and the player must report playing, so while casting
        // both come from the receiver.
        receiver.playFor(12.0)
        assertEquals(12.0, player.currentTime, 0.0)
        assertTrue(player.isPlaying())

        // After castStop the player is local again and its time is back at 0.0, not the receiver's
        // 12.0.
        player.castStop()
        assertFalse(player.isCasting())
        assertEquals(0.0, player.currentTime, 0.0)
    }

    @Test
    fun noDeviceMeansCastIsNotAvailable() {
        BitmovinCastManager.getInstance().updateContext(activity)
        // No receiver is plugged in, so a fresh player reports cast unavailable.
        assertFalse(BitmovinPlayer(activity).isCastAvailable())
    }

    @Test
    fun castAvailabilityFollowsTheDevice() {
        BitmovinCastManager.getInstance().updateContext(activity)
        val player = BitmovinPlayer(activity)
        val events = mutableListOf<String>()
        player.addEventListener(OnCastAvailableListener { events += "available" })
        player.addEventListener(OnCastUnavailableListener { events += "unavailable" })

        // Plugging in and then switching off the receiver must raise exactly one available event
        // followed by one unavailable event.
        StandInCastReceiver.plugIn().switchOff()
        assertEquals(listOf("available", "unavailable"), events)
    }

    @Test
    fun theCafControllerFollowsASessionStartedAfterItsListenersAreAttached() {
        val receiver = StandInCastReceiver.plugIn()
        val castContext = CastContext.getSharedInstance(activity)
        val handler = Handler(Looper.getMainLooper())
        val publicEvents = PlayerEventEmitter(handler)
        // The controller gets two separate emitters on the same main-thread handler; the test
        // dispatches only on publicEvents.
        val controller = CastSessionController(castContext, PlayerEventEmitter(handler), publicEvents, handler)
        // Listeners are attached and the looper idled before the receiver is picked, so the
        // session starts after the listeners exist.
        controller.attachCastListeners()
        ShadowLooper.idleMainLooper()

        receiver.pick()
        publicEvents.dispatchEvent(CastStartedEvent())
        // Loads media straight through the session's remote client with a start time of 12_000 ms.
        // The controller's state must then read 12.0 seconds.
        castContext.sessionManager.currentCastSession!!.remoteMediaClient!!.load(
            MediaLoadRequestData.Builder().setMediaInfo(MediaInfo.Builder("https://cdn.test/stream.m3u8").build())
                .setCurrentTime(12_000).build()
        )
        assertEquals(12.0, controller.playerState.currentTime, 0.0)
    }
}
