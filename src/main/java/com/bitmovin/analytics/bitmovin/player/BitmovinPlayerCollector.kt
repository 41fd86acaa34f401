/*
 * Turns the events of an attached player into analytics samples and posts them as JSON.
 * attachPlayer registers every listener in listeners on the player and starts a fresh impression
 * id. Each listener calls send with a state name, plus extra fields for errors, quality changes
 * and Widevine licence downloads. send builds the sample on the calling thread from the config and
 * the collector's current fields, then posts it on one background thread, so samples leave in the
 * order they were built and a failed post is only logged.
 */
package com.bitmovin.analytics.bitmovin.player

import android.content.Context
import android.util.Log
import com.bitmovin.analytics.BitmovinAnalyticsConfig
import com.bitmovin.analytics.data.DRMInformation
import com.bitmovin.analytics.data.ErrorData
import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.api.event.listener.OnDownloadFinishedListener
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnPausedListener
import com.bitmovin.player.api.event.listener.OnPlayListener
import com.bitmovin.player.api.event.listener.OnReadyListener
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.api.event.listener.OnStallEndedListener
import com.bitmovin.player.api.event.listener.OnStallStartedListener
import com.bitmovin.player.api.event.listener.OnVideoPlaybackQualityChangedListener
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.json.JsonConverter
import com.bitmovin.player.util.postJson
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Collects analytics samples from an attached player: each player event becomes a sample with the
 * config's video and viewer description, sent as JSON to the analytics backend. The system property
 * [BACKEND_URL_PROPERTY] points it at another backend (this machine, for runs and tests).
 */
class BitmovinPlayerCollector(private val config: BitmovinAnalyticsConfig, context: Context) {
    /**
     * The app's package name, sent as the sample's domain.
     */
    private val domain = context.packageName
    /**
     * Read once at construction; setting the property later does not redirect a collector that
     * already exists.
     */
    private val backendUrl = System.getProperty(BACKEND_URL_PROPERTY) ?: DEFAULT_BACKEND_URL
    /**
     * One worker thread: posts run one at a time in the order send queued them, off the thread
     * that delivers player events.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var player: BitmovinPlayer? = null
    /**
     * Replaced with a new random UUID on each attachPlayer, so all samples of one attachment share
     * an id.
     */
    private var impressionId = ""
    /**
     * Reset to 0 on attach and updated on quality changes; every later sample carries the last
     * value.
     */
    private var videoBitrate = 0

    /**
     * Created once and reused for every player, so detachPlayer can remove the same instances that
     * attachPlayer added.
     */
    private val listeners: List<EventListener<*>> = listOf(
        OnSourceLoadedListener { send("setup") },
        OnReadyListener { send("ready") },
        OnPlayListener { send("play") },
        OnPausedListener { send("pause") },
        OnStallStartedListener { send("buffering") },
        OnStallEndedListener { send("playing") },
        OnVideoPlaybackQualityChangedListener { event ->
            videoBitrate = event.newVideoQuality?.bitrate ?: 0
            // The bitrate is stored before sending, so the qualitychange sample already carries
            // the new value; a null quality gives 0.
            send("qualitychange")
        },
        OnErrorListener { event ->
            send("error", error = ErrorData(event.message ?: "", event.data?.let { arrayOf(it.toString()) } ?: arrayOf()), errorCode = event.code)
        },
        OnDownloadFinishedListener { event ->
            if (event.downloadType == HttpRequestType.DRM_LICENSE_WIDEVINE) {
                // downloadTime is multiplied by 1000 and truncated, so 0.25 becomes a loadTime of
                // 250; other download types send nothing.
                send("drm", drm = DRMInformation((event.downloadTime * 1000).toLong(), "widevine"))
            }
        },
        OnSourceUnloadedListener { send("unload") },
    )

    /** Starts a new impression for [player]; a player attached before is detached first. */
    fun attachPlayer(player: BitmovinPlayer) {
        // Detaching first keeps a player from receiving the listeners twice and stops the old
        // player reporting under the new impression id.
        detachPlayer()
        this.player = player
        impressionId = UUID.randomUUID().toString()
        videoBitrate = 0
        listeners.forEach { player.addEventListener(it) }
    }

    /** Stops collecting from the attached player. */
    fun detachPlayer() {
        // Removes the instances added in attachPlayer; with no player attached nothing is removed.
        player?.let { attached -> listeners.forEach { attached.removeEventListener(it) } }
        player = null
    }

    /**
     * The sample is built synchronously, so config values and videoBitrate are read at event time
     * rather than when the post runs.
     */
    private fun send(state: String, error: ErrorData? = null, errorCode: Int? = null, drm: DRMInformation? = null) {
        // A linked map iterates in insertion order, so the keys are handed to the converter in
        // this order.
        val sample = linkedMapOf<String, Any?>(
            "key" to config.key,
            "playerKey" to config.playerKey,
            "player" to config.playerType?.name,
            "domain" to domain,
            "impressionId" to impressionId,
            "time" to System.currentTimeMillis(),
            "state" to state,
            "videoTitle" to config.title,
            "videoId" to config.videoId,
            "customUserId" to config.customUserId,
            "customData1" to config.customData1,
            "customData2" to config.customData2,
            "videoBitrate" to videoBitrate,
            "errorCode" to errorCode,
            "errorMessage" to error?.msg,
            "errorData" to error?.details,
            "drmType" to drm?.type,
            "drmLoadTime" to drm?.loadTime,
        )
        val body = JsonConverter.getInstance().toJson(sample)
        executor.execute {
            try {
                // An IOException only logs a warning; the sample is dropped and not retried.
                postJson(backendUrl, body)
            } catch (e: IOException) {
                Log.w(TAG, "Analytics sample not sent: ${e.message}")
            }
        }
    }

    companion object {
        /**
         * Set this JVM system property before constructing a collector to point it at another
         * backend.
         */
        const val BACKEND_URL_PROPERTY = "bitmovin.analytics.backend.url"
        private const val DEFAULT_BACKEND_URL = "https://analytics.example/analytics"
        private const val TAG = "BitmovinPlayerCollector"
    }
}
