/*
 * Keeps the thumbnail list of the current source in step with source load and unload events. A
 * load event clears the list and starts a download on a main-thread scope. The result replaces the
 * list, and a failure is reported through the deficiency service as a warning. getThumbnail
 * searches whatever list is current, and stop detaches the listeners and cancels any running
 * download.
 */
package com.bitmovin.player.core.buffer

import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.config.Thumbnail
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.util.ScopeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Manages the thumbnail track within a source.
 */
internal class ThumbnailTrackController(
    scopeProvider: ScopeProvider,
    private val eventEmitter: EventEmitter,
    private val deficiencyService: DeficiencyService,
    private val thumbnailTrackDownloader: ThumbnailTrackDownloader,
) : PlayerComponent(), ThumbnailService {

    /**
     * Holds at most one running download, so a new load or an unload can cancel it.
     */
    private var loadJob: Job? = null
    private val scope: CoroutineScope = scopeProvider.createMainScope()
    private var thumbnails: List<Thumbnail> = emptyList()

    private fun cancelLoadJob() {
        loadJob?.cancel()
    }

    override fun registerListeners() {
        super.registerListeners()

        eventEmitter.run {
            addEventListener(SourceUnloadedEvent::class, ::onSourceUnloaded)
            addEventListener(SourceLoadedEvent::class, ::onSourceLoaded)
        }
    }

    /**
     * Both bounds are inclusive, so the first match wins. For example, with thumbnails [0,5] and
     * [5,10], time 5 returns [0,5], and a time outside every range returns null.
     */
    override fun getThumbnail(time: Double) =
        thumbnails.firstOrNull { it.start <= time && it.end >= time }

    override fun stop() {
        eventEmitter.run {
            removeEventListener(SourceLoadedEvent::class, ::onSourceLoaded)
            removeEventListener(SourceUnloadedEvent::class, ::onSourceUnloaded)
        }
        cancelLoadJob()
        super.stop()
    }

    private fun onSourceLoaded(event: SourceLoadedEvent) {
        if (!isRunning()) {
            return
        }
        // Clears the previous source's thumbnails so that lookups during the new download find
        // nothing stale.
        thumbnails = emptyList()
        val thumbnailTrackUrl = event.sourceItem?.thumbnailTrack?.url
        if (thumbnailTrackUrl != null) {
            loadThumbnails(thumbnailTrackUrl)
        }
    }

    private fun onSourceUnloaded(event: SourceUnloadedEvent) {
        if (!isRunning()) {
            return
        }
        cancelLoadJob()
        thumbnails = emptyList()
    }

    private fun loadThumbnails(url: String) {
        // Cancels any earlier download so that only the latest source's result is assigned to
        // thumbnails.
        cancelLoadJob()
        loadJob = scope.launch {
            thumbnails = thumbnailTrackDownloader.loadThumbnails(url).let { result ->
                when (result) {
                    is ThumbnailResult.Success -> result.thumbnails
                    is ThumbnailResult.Failure -> deficiencyService.emitWarning(result.warning).let {
                        emptyList<Thumbnail>()
                    }
                }
            }
        }
    }
}
