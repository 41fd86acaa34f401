package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.*

/**
 * Maps a listener to its event class and its handler. The handler is a reference bound to the
 * listener, so it compares equal for the same listener object and removal finds it.
 */
@Suppress("UNCHECKED_CAST")
internal fun <E : BitmovinPlayerEvent> EventListener<E>.extractMetadata(): EventListenerMetadata<E> = when (this) {
    is OnAudioAddedListener -> EventListenerMetadata(AudioAddedEvent::class, this::onAudioAdded)
    is OnAudioChangedListener -> EventListenerMetadata(AudioChangedEvent::class, this::onAudioChanged)
    is OnCueEnterListener -> EventListenerMetadata(CueEnterEvent::class, this::onCueEnter)
    is OnCueExitListener -> EventListenerMetadata(CueExitEvent::class, this::onCueExit)
    is OnDownloadFinishedListener -> EventListenerMetadata(DownloadFinishedEvent::class, this::onDownloadFinished)
    is OnErrorListener -> EventListenerMetadata(ErrorEvent::class, this::onError)
    is OnPausedListener -> EventListenerMetadata(PausedEvent::class, this::onPaused)
    is OnPlayListener -> EventListenerMetadata(PlayEvent::class, this::onPlay)
    is OnReadyListener -> EventListenerMetadata(ReadyEvent::class, this::onReady)
    is OnRenderFirstFrameListener -> EventListenerMetadata(RenderFirstFrameEvent::class, this::onRenderFirstFrame)
    is OnSourceLoadListener -> EventListenerMetadata(SourceLoadEvent::class, this::onSourceLoad)
    is OnSourceLoadedListener -> EventListenerMetadata(SourceLoadedEvent::class, this::onSourceLoaded)
    is OnSourceUnloadedListener -> EventListenerMetadata(SourceUnloadedEvent::class, this::onSourceUnloaded)
    is OnStallEndedListener -> EventListenerMetadata(StallEndedEvent::class, this::onStallEnded)
    is OnStallStartedListener -> EventListenerMetadata(StallStartedEvent::class, this::onStallStarted)
    is OnVideoPlaybackQualityChangedListener -> EventListenerMetadata(VideoPlaybackQualityChangedEvent::class, this::onVideoPlaybackQualityChanged)
    is OnVideoSizeChangedListener -> EventListenerMetadata(VideoSizeChangedEvent::class, this::onVideoSizeChanged)
    else -> throw IllegalArgumentException("Unknown event listener: ${this::class.java.name}")
} as EventListenerMetadata<E>
