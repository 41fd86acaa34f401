/*
 * A Runnable that keeps the Widevine offline license of one piece of offline content current and
 * reports the outcome to an optional listener. prepareContent reads the stored track states and
 * the stored key set id. It then does one of four things: clears the key set id, acquires a new
 * license, renews the existing one, or restores it and acquires again. To acquire a new license,
 * the source's HLS, DASH or Smooth Streaming manifest is loaded over HTTP with the task's user
 * agent, and a format carrying DRM init data is picked from it. run hands the boolean from
 * prepareContent to onComplete as the updated flag, and any exception to onError.
 */
package com.bitmovin.player.offline.service.task

import android.net.Uri
import androidx.annotation.RequiresApi
import com.bitmovin.player.config.drm.DRMConfiguration
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.datasource.DefaultHttpDataSourceFactory
import com.bitmovin.player.media.source.dash.manifest.DashManifestParser
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineContentHelper
import com.bitmovin.player.offline.OfflineDefaults
import com.bitmovin.player.offline.file.fromFile
import com.bitmovin.player.offline.file.FileOfflineSource
import com.bitmovin.player.offline.storage.createStorage
import com.bitmovin.player.util.CueConverter
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.ParsingLoadable
import java.io.IOException

/**
 * With checkTracks set to false, the empty-storage shortcut is skipped. If streamKeys are given,
 * their first key picks the DASH representation whose format seeds a new license request.
 */
@RequiresApi(18)
internal class OfflineDownloadTask(
    private val offlineContent: OfflineContent,
    private val userAgent: String,
    private val checkTracks: Boolean = true,
    private val streamKeys: List<StreamKey>? = null
) : Runnable {
    /**
     * run calls onComplete after prepareContent returns, or onError if anything on that path
     * throws, on whichever thread runs the task.
     */
    interface Listener {
        fun onError(contentId: String, exception: Exception)
        fun onComplete(contentId: String, updated: Boolean)
    }

    /**
     * This stays null until setListener is called, and a null listener makes run drop the outcome.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    @Throws(IOException::class, DrmSession.DrmSessionException::class, UnsupportedDrmException::class,
        InterruptedException::class)
    /**
     * Only a Widevine configuration is looked up; without one, nothing is loaded and the result is
     * false. The branches are tested in this order: empty storage, missing key set id, a license
     * without expiry, a renewable license, and otherwise restore followed by a fresh acquisition.
     */
    fun prepareContent(): Boolean {
        val drmConfiguration = offlineContent.sourceItem
            .getDrmConfiguration(WidevineConfiguration.UUID)

        if (drmConfiguration != null) {
            val storage = createStorage(OfflineContentHelper.getStorageFolder(offlineContent))
            // Loads the stored track states with the default identifier readers. An empty result means no track is
            // stored offline.
            val existingTrackStates = storage.load(*OfflineDefaults.trackKeyDeserializers)
            // The stored key set id is read once here; later branches replace it by assigning
            // offlineSource.keySetId.
            val offlineSource = fromFile(OfflineContentHelper.getKeySetIdFile(offlineContent))
            val streamKeySetId = offlineSource.keySetId

            if (checkTracks && existingTrackStates.isEmpty()) {
                // no tracks are stored: clear the key-set-id and report whether there was one
                offlineSource.clearKeySetId()
                return streamKeySetId != null
            } else if (streamKeySetId == null || streamKeySetId.isEmpty()) {
                return downloadWithFormat(drmConfiguration, offlineSource, streamKeys)
            } else {
                // getLicenseDurations returns a pair of remaining license time and playback time
                // for the stored key set id; if the pair is null, both values below are null.
                val licenseDuration = CueConverter.DrmCallbacks.getLicenseDurations(streamKeySetId,
                    drmConfiguration.licenseUrl, userAgent)
                val remainingLicenseDuration = licenseDuration.firstOrNull()
                val playbackDuration = licenseDuration.secondOrNull()

                // If the pair was null, both values are null, so this test fails and the renewable
                // or restore branch runs instead.
                if (remainingLicenseDuration == Long.MAX_VALUE && playbackDuration == Long.MAX_VALUE) {
                    // license has no expiration
                    return false
                } else if (drmConfiguration.isLicenseRenewable) {
                    // A renewable license is renewed from the stored key set id, without loading a
                    // manifest. The renewed key set id replaces the stored one.
                    offlineSource.keySetId = CueConverter.DrmCallbacks.renewLicense(streamKeySetId, drmConfiguration, userAgent)
                    return true
                } else {
                    // A failed restore is only logged, and a new license is then acquired from the
                    // manifest either way.
                    try {
                        CueConverter.DrmCallbacks.restoreLicense(streamKeySetId, drmConfiguration, userAgent)
                    } catch (e: DrmSession.DrmSessionException) {
                        logger.debug(CueConverter.DrmCallbacks.TAG, e)
                        e.printStackTrace()
                    }

                    // This branch reports true whatever downloadWithFormat returns.
                    downloadWithFormat(drmConfiguration, offlineSource, streamKeys)
                    return true
                }
            }
        } else {
            // when no drm configuration exist, there is no license to be updated so return "not updated"
            return false
        }
    }

    /**
     * Every Exception is caught here, including one thrown by the listener's onComplete, so such a
     * listener then also receives onError.
     */
    override fun run() {
        try {
            val updated = prepareContent()
            listener?.onComplete(offlineContent.contentID, updated)
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onError(offlineContent.contentID, e)
        }
    }

    @Throws(IOException::class, InterruptedException::class, UnsupportedDrmException::class,
        DrmSession.DrmSessionException::class)
    /**
     * Only the first stream key is used, and it only affects DASH. If no format is found, the
     * stored key set id stays as it is and false is returned. Otherwise the key set id from
     * acquireLicense replaces it.
     */
    private fun downloadWithFormat(drmConfiguration: DRMConfiguration, offlineSource: FileOfflineSource, streamKeys: List<StreamKey>?): Boolean {
        val format = selectFormat(this.offlineContent.sourceItem, streamKeys?.firstOrNull())

        if (format != null) {
            val keySetId = CueConverter.DrmCallbacks.acquireLicense(format, drmConfiguration, userAgent)
            offlineSource.keySetId = keySetId
            return true
        } else {
            return false
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun selectFormat(sourceItem: SourceItem, streamKey: StreamKey?): Format? {
        // Source types other than HLS, DASH and Smooth Streaming yield null, so no license is
        // requested for them.
        return when (sourceItem.type) {
            MediaSourceType.HLS -> getHlsFormat(loadHlsPlaylist(sourceItem))
            MediaSourceType.DASH -> getDashFormat(loadDashManifest(sourceItem), streamKey)
            MediaSourceType.SMOOTH -> getSmoothFormat(loadSmoothManifest(sourceItem))
            else -> return null
        }
    }

    /**
     * Each manifest or sample load gets its own new data source carrying the task's user agent.
     */
    private fun createHttpDataSource(): HttpDataSource {
        return DefaultHttpDataSourceFactory(userAgent, null).createDataSource()
    }

    private fun loadDashManifest(sourceItem: SourceItem): DashManifest {
        return ParsingLoadable.load(createHttpDataSource(), DashManifestParser(),
                Uri.parse(sourceItem.dashSource.url), C.DATA_TYPE_MANIFEST)
    }

    private fun loadHlsPlaylist(sourceItem: SourceItem): HlsPlaylist {
        return ParsingLoadable.load(
                createHttpDataSource(),
                HlsPlaylistParser(),
                Uri.parse(sourceItem.hlsSource.url),
                C.DATA_TYPE_MANIFEST)
    }

    private fun loadSmoothManifest(sourceItem: SourceItem): SsManifest {
        return ParsingLoadable.load(createHttpDataSource(), SsManifestParser(),
                Uri.parse(sourceItem.smoothSource.url), C.DATA_TYPE_MANIFEST)
    }

    /**
     * Without a stream key, DashUtil takes the DRM format from the first period. With a stream
     * key, the format comes from the representation that the key addresses.
     */
    private fun getDashFormat(dashManifest: DashManifest, streamKey: StreamKey?): Format? {
        return if (streamKey != null) {
            selectRepresentationFormat(dashManifest, streamKey)
        } else {
            DashUtil.loadFormatWithDrmInitData(createHttpDataSource(), dashManifest.getPeriod(0))
        }
    }

    /**
     * The key's periodIndex, groupIndex and trackIndex pick the period, adaptation set and
     * representation, and an index out of range throws from the list lookup.
     */
    private fun selectRepresentationFormat(dashManifest: DashManifest, streamKey: StreamKey): Format? {
        val representation = getRepresentation(dashManifest, streamKey)
        val representationType = getAdaptationSetType(dashManifest, streamKey)
        val sampleFormat = DashUtil.loadSampleFormat(
            createHttpDataSource(),
            representationType,
            representation
        )
        // The sample format loaded from the media is merged with the manifest's format
        // information; if no sample format is loaded, the manifest format is used on its own.
        return sampleFormat?.withManifestFormatInfo(representation.format) ?: representation.format
    }
}
