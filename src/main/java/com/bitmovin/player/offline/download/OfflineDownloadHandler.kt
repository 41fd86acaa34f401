/*
 * Builds per-track download options from the prepared track groups of the first period, turns the
 * selected options into download requests and delete keys, and keeps a per-stream-key state store
 * in step with download events. collectTrackEntries walks every group and track, derives a stream
 * key through the overridable mapGroupIndex, and tags each entry with the state held in the lazily
 * created OptionStateStore. Updates and removals for DASH, HLS and SmoothStreaming downloads go
 * through the stream-key paths, and WebVTT goes through the inherited single download state. Only
 * a real state change leads to a notification. buildOptions needs the handler prepared first, and
 * restoreTrackStates refills the store from saved track states.
 */
package com.bitmovin.player.offline.download

import android.content.Context
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineDataHelper
import com.bitmovin.player.offline.OfflineOptionsResolver
import com.bitmovin.player.offline.OfflineStreamKey
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.options.AudioOfflineOptionEntry
import com.bitmovin.player.offline.options.TextOfflineOptionEntry
import com.bitmovin.player.offline.options.VideoOfflineOptionEntry
import com.bitmovin.player.offline.options.createAudioOptionEntry
import com.bitmovin.player.offline.options.createOfflineContentOptions
import com.bitmovin.player.offline.options.createTextOptionEntry
import com.bitmovin.player.offline.options.createVideoOptionEntry
import com.bitmovin.player.offline.options.getStreamKey
import com.bitmovin.player.offline.storage.TrackIdentifier
import com.bitmovin.player.offline.storage.TrackState
import com.bitmovin.player.util.SourceMimeType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.TrackGroupArray

/**
 * Base download handler managing download requests.
 */
internal abstract class OfflineDownloadHandler(
    offlineContent: OfflineContent,
    userAgent: String,
    context: Context,
    downloadFlags: Int
) : ThumbnailDownloadTracker(offlineContent, userAgent, context, downloadFlags) {

    /**
     * Created on first use by getEntryStore, so code should read it through that method rather
     * than this field.
     */
    private var entryStore: OptionStateStore? = null

    /**
     * Map a group and track index to the group index used in the stream key.
     */
    protected open fun mapGroupIndex(groupIndex: Int, trackIndex: Int): Int {
        // The default keeps the group index unchanged: group 2, track 1 gives 2. Subclasses
        // override this when their stream format needs a group index that also depends on the
        // track.
        return groupIndex
    }

    /**
     * Sorts every track of every group in the given period into video, audio and text entries by
     * track type. Each entry carries its stream key and the state the entry store holds for that
     * key.
     */
    private fun collectTrackEntries(trackGroups: TrackGroupArray, periodIndex: Int): Triple<
            MutableList<VideoOfflineOptionEntry>,
            MutableList<AudioOfflineOptionEntry>,
            MutableList<TextOfflineOptionEntry>
            > {
        val videoEntries = mutableListOf<VideoOfflineOptionEntry>()
        val audioEntries = mutableListOf<AudioOfflineOptionEntry>()
        val textEntries = mutableListOf<TextOfflineOptionEntry>()

        for (groupIndex in 0 until trackGroups.length) {
            val trackGroup = trackGroups[groupIndex]
            for (trackIndex in 0 until trackGroup.length) {
                val format = trackGroup.getFormat(trackIndex)
                // Only the group index goes through mapGroupIndex, and the track index is used as
                // is. With the default mapping, group 1 track 3 yields a key with group 1 and
                // track 3.
                val resolvedGroupIndex = mapGroupIndex(groupIndex, trackIndex)
                val streamKey = OfflineStreamKey.create(
                    getOfflineContent(),
                    periodIndex,
                    resolvedGroupIndex,
                    trackIndex,
                    getTrackType(format)
                )
                // Reading the stored state lets rebuilt options show what is already downloaded or
                // in progress, not a fresh default.
                val state = getEntryStore().getState(streamKey)
                // The when has no else branch, so tracks of any other type produce no entry and
                // cannot be selected.
                when (getTrackType(format)) {
                    C.TRACK_TYPE_AUDIO -> audioEntries.add(
                        createAudioOptionEntry(
                            format.id,
                            format.bitrate,
                            format.sampleMimeType,
                            format.language,
                            format.label,
                            format.channelCount,
                            format.sampleRate,
                            streamKey,
                            state
                        )
                    )
                    C.TRACK_TYPE_VIDEO -> videoEntries.add(
                        createVideoOptionEntry(
                            format.id,
                            format.bitrate,
                            format.sampleMimeType,
                            format.language,
                            format.label,
                            format.width,
                            format.height,
                            format.frameRate,
                            streamKey,
                            state
                        )
                    )
                    C.TRACK_TYPE_TEXT -> textEntries.add(
                        createTextOptionEntry(
                            format.id,
                            format.bitrate,
                            format.sampleMimeType,
                            format.language,
                            format.label,
                            streamKey,
                            state
                        )
                    )
                }
            }
        }

        return Triple(videoEntries, audioEntries, textEntries)
    }

    /**
     * Resolves the options and keeps only the stream keys of entries marked for download.
     */
    private fun downloadStreamKeys(options: OfflineContentOptions): List<StreamKey> {
        val selectedOptions = OfflineOptionsResolver.resolve(options)
        return selectedOptions.getStreamKeysFor(OfflineOptionEntryAction.DOWNLOAD)
    }

    /**
     * Resolves the options and keeps only the stream keys of entries marked for deletion.
     */
    private fun deleteStreamKeys(options: OfflineContentOptions): List<StreamKey> {
        val selectedOptions = OfflineOptionsResolver.resolve(options)
        return selectedOptions.getStreamKeysFor(OfflineOptionEntryAction.DELETE)
    }

    /**
     * Resets the entry states affected by the removed [download] and returns whether any of
     * them was not [OfflineOptionEntryState.NOT_DOWNLOADED] before.
     */
    private fun resetStreamKeyStates(download: Download): Boolean {
        // Only the keys of this request are reset, so entries owned by other requests keep their
        // state.
        val streamKeys = download.request.streamKeys
        if (streamKeys.isEmpty()) {
            // Empty stream keys refer to the whole download request, so all entry states are reset.
            getEntryStore().clear()
            downloadState = OfflineOptionEntryState.NOT_DOWNLOADED
            return true
        }

        val entryStates: List<OfflineOptionEntryState> =
            streamKeys.map { streamKey ->
                getEntryStore().getState(streamKey)
            }

        // Computed before the reset loop below, because after it every state would be
        // NOT_DOWNLOADED and this would always be false.
        val isDownloaded = entryStates.any { state -> state != OfflineOptionEntryState.NOT_DOWNLOADED }

        streamKeys.forEach { streamKey ->
            getEntryStore().setState(streamKey, OfflineOptionEntryState.NOT_DOWNLOADED)
        }

        return isDownloaded
    }

    /**
     * Moves every stream key of the download to the state DownloadUtils.resolveState derives from
     * the stored state and the download's state. Returns true if any key changed.
     */
    private fun syncStreamKeyStates(download: Download): Boolean {
        val downloadRequest = download.request
        val streamKeys = downloadRequest.streamKeys.toMutableList()

        if (streamKeys.isEmpty()) {
            // Without stream keys the request covers all option entries.
            streamKeys.addAll(OfflineOptionsResolver.resolve(buildOptions()).map { entry -> entry.getStreamKey() })
        }
        var needsUpdate = false

        streamKeys.forEach { streamKey ->
            val state = getEntryStore().getState(streamKey)
            val resolvedState = DownloadUtils.resolveState(state, download.state)
            // Once true it stays true, but the loop still updates the remaining keys.
            needsUpdate = needsUpdate || state != resolvedState
            getEntryStore().setState(streamKey, resolvedState)
        }

        return needsUpdate
    }

    /**
     * Builds the [OfflineContentOptions] of the prepared content.
     */
    override fun buildOptions(): OfflineContentOptions {
        // Throws IllegalStateException when called before preparation, since the track groups are
        // not known yet.
        check(isPrepared) { "DownloadHandler not prepared" }

        val thumbnailEntry = getThumbnailEntry()

        // Only period 0 is inspected. An empty group array means a single non-adaptive stream
        // whose state is stored under StreamKey(0, 0, 0).
        val trackGroups = downloadHelper.getTrackGroups(0)
        if (trackGroups == TrackGroupArray.EMPTY) {
            // Non-adaptive download
            return DownloadUtils.createOptions(getEntryStore().getState(StreamKey(0, 0, 0)), thumbnailEntry)
        }
        val entries = collectTrackEntries(trackGroups, 0)
        return createOfflineContentOptions(entries.first, entries.second, entries.third, thumbnailEntry)
    }

    override fun removeDownload(download: Download) {
        logger.debug("Download ${download.request.id} removed")
        // The parent's cleanup runs first, then this class's stream-key or WebVTT state is reset.
        super.removeDownload(download)

        // unchanged is true for unhandled mime types, or when the reset found nothing that was
        // downloaded. In either case listeners are not notified.
        val unchanged =
            when (download.request.mimeType) {
                SourceMimeType.Dash.mimeType, SourceMimeType.Hls.mimeType, SourceMimeType.SmoothStreaming.mimeType ->
                    !resetStreamKeyStates(download)
                SourceMimeType.WebVtt.mimeType -> !resetDownloadState()
                else -> true
            }

        if (unchanged) {
            return
        }

        // If other downloads are still tracked, the removal is reported as stopped. Otherwise it
        // is reported as completed.
        val hasPendingDownloads = progressTracker.hasTrackedTasks()
        if (hasPendingDownloads) {
            notifyStopped()
        } else {
            notifyCompleted()
        }
    }

    override fun release() {
        super.release()
        // Goes through getEntryStore, so a store is created and cleared here even if none existed
        // yet.
        getEntryStore().clear()
    }

    fun getEntryStore(): OptionStateStore {
        // The new store is saved to the field before it is returned, so later calls get the same
        // instance.
        return entryStore ?: run {
            val entryStore = OptionStateStore()
            this.entryStore = entryStore
            entryStore
        }
    }

    /**
     * Adds one request per stream key selected for download on top of the parent's requests. Three
     * selected tracks give three extra requests that share the source URI, mime type and request
     * data.
     */
    override fun createDownloadRequests(options: OfflineContentOptions): List<DownloadRequest> {
        val streamKeys = downloadStreamKeys(options)

        val downloadRequests = super.createDownloadRequests(options).toMutableList()

        // The request data is built once and attached to every stream-key request.
        val data = OfflineDataHelper.buildRequestData(getOfflineContent(), downloadFlags)
        streamKeys.forEach { streamKey ->
            val request =
                DownloadRequest.Builder(getStreamKeyId(streamKey), sourceUri)
                    .setMimeType(getMimeType())
                    .setStreamKeys(listOf(streamKey))
                    .setData(data)
                    .build()
            downloadRequests.add(request)
        }
        return downloadRequests
    }

    /**
     * Delete keys are made with the same getStreamKeyId function as the request ids in
     * createDownloadRequests, so each one names a request created there.
     */
    override fun getDeleteKeys(offlineContentOptions: OfflineContentOptions): List<String> {
        val streamKeys = deleteStreamKeys(offlineContentOptions)

        val deleteKeys = super.getDeleteKeys(offlineContentOptions).toMutableList()
        streamKeys.forEach { streamKey ->
            deleteKeys.add(getStreamKeyId(streamKey))
        }
        return deleteKeys
    }

    override fun updateDownloadState(download: Download) {
        super.updateDownloadState(download)

        logger.debug("Download changed for ${download.request.id} to ${download.state}")

        val unchanged =
            when (download.request.mimeType) {
                SourceMimeType.Dash.mimeType, SourceMimeType.Hls.mimeType, SourceMimeType.SmoothStreaming.mimeType ->
                    !syncStreamKeyStates(download)
                // For WebVTT the inherited single download state is updated instead of
                // per-stream-key entries.
                SourceMimeType.WebVtt.mimeType -> !applyDownloadState(download)
                else -> true
            }

        if (unchanged) {
            return
        }

        // A change that ends in STATE_COMPLETED sends no notification here. Any other changed
        // state is reported as stopped.
        if (download.state != Download.STATE_COMPLETED) {
            notifyStopped()
        }
    }

    /**
     * This handler has nothing to set up, so initialize does nothing.
     */
    override fun initialize() = Unit

    /**
     * Drops null entries and those applyTrackState consumes, converts the rest with toStreamKey
     * and DownloadUtils.stateFromCode, and writes them to the store. Each toMap keeps the last
     * pair for a repeated key, so duplicate identifiers end with the later state.
     */
    override fun restoreTrackStates(trackStates: Array<TrackState?>) {
        trackStates.asSequence()
            .filterNotNull()
            // Filter entries that already have been resolved by super classes, this might be a thumbnail for example.
            .filterNot { applyTrackState(it) }
            .map { trackState ->
                toStreamKey(trackState.trackIdentifier) to DownloadUtils.stateFromCode(trackState.state)
            }
            .toMap()
            .mapNotNull { (streamKey, state) ->
                if (streamKey == null) {
                    // Identifiers that toStreamKey cannot map give a null key. All of them
                    // collapse into the single null key of the first map, which is dropped here.
                    return@mapNotNull null
                }
                streamKey to state
            }
            .toMap()
            .forEach { (streamKey, entryState) ->
                getEntryStore().setState(streamKey, entryState)
            }
    }

    /**
     * Transform a [TrackIdentifier] into a [StreamKey] using the appropriated mapping depending on
     * the stream format.
     */
    protected abstract fun toStreamKey(streamKeyIdentifier: TrackIdentifier<*>?): StreamKey?

    /**
     * Provide the mime type of the stream this handler manages.
     */
    protected abstract fun getMimeType(): String?
}
