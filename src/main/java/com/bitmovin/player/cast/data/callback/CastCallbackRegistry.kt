package com.bitmovin.player.cast.data.callback

import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.SubtitleAddedEvent
import com.bitmovin.player.api.event.data.SubtitleRemovedEvent
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.services.cast.event.data.GetAvailableAudioEvent
import com.bitmovin.player.services.cast.event.data.GetAvailableSubtitlesEvent

/**
 * The receiver's events and method results the sender understands, by the receiver's names.
 */
internal object CastCallbackRegistry {
    val eventTypes: Map<String, Class<*>> = mapOf(
        "onSourceLoaded" to SourceLoadedEvent::class.java,
        "onSubtitleAdded" to SubtitleAddedEvent::class.java,
        "onSubtitleRemoved" to SubtitleRemovedEvent::class.java,
    )

    val methodTypes: Map<String, MethodType> = mapOf(
        "getAvailableSubtitles" to MethodType(GetAvailableSubtitlesEvent::class.java, Array<SubtitleTrack>::class.java),
        "getAvailableAudio" to MethodType(GetAvailableAudioEvent::class.java, Array<AudioTrack>::class.java),
    )

    /** A method result becomes an [eventClass] built from the result, read as [returnType]. */
    class MethodType(val eventClass: Class<*>, val returnType: Class<*>)
}
