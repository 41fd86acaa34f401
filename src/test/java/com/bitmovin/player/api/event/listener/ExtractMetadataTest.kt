/*
 * Checks that extractMetadata turns a typed event listener into an event class plus a callable
 * action. For one listener, the action compares equal across extractions and runs the listener's
 * own lambda. For distinct listeners, the actions differ. Each public listener type maps to its
 * own event class.
 */
package com.bitmovin.player.api.event.listener

import com.bitmovin.player.api.event.data.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ExtractMetadataTest {

    @Test
    fun sameListenerGivesEqualActionsThatCallIt() {
        // Counts invocations, so the test can show that calling the extracted action runs the
        // listener's lambda exactly once.
        var calls = 0
        val listener = OnReadyListener { calls++ }

        val first = listener.extractMetadata()
        val second = listener.extractMetadata()

        assertEquals(ReadyEvent::class, first.eventType)
        // Equal actions with equal hash codes mean that two extractions from one listener act as
        // the same element in equals- and hash-based collections.
        assertEquals(first.action, second.action)
        assertEquals(first.action.hashCode(), second.action.hashCode())
        second.action(ReadyEvent())
        assertEquals(1, calls)
    }

    @Test
    fun differentListenersGiveDifferentActions() {
        // Two lambdas with identical empty bodies are still separate objects, so their extracted
        // actions are expected to differ.
        val one = OnPlayListener { }
        val other = OnPlayListener { }

        assertNotEquals(one.extractMetadata().action, other.extractMetadata().action)
    }

    @Test
    fun eachListenerMapsToItsEvent() {
        // Each entry's key is a fresh listener instance, so no two keys collide even though every
        // body is empty.
        val expected: Map<EventListener<*>, Any> = mapOf(
            OnAudioAddedListener { } to AudioAddedEvent::class,
            OnAudioChangedListener { } to AudioChangedEvent::class,
            OnCueEnterListener { } to CueEnterEvent::class,
            OnCueExitListener { } to CueExitEvent::class,
            OnErrorListener { } to ErrorEvent::class,
            OnPausedListener { } to PausedEvent::class,
            OnPlayListener { } to PlayEvent::class,
            OnReadyListener { } to ReadyEvent::class,
            OnRenderFirstFrameListener { } to RenderFirstFrameEvent::class,
            OnSourceLoadListener { } to SourceLoadEvent::class,
            OnSourceLoadedListener { } to SourceLoadedEvent::class,
            OnSourceUnloadedListener { } to SourceUnloadedEvent::class,
            OnStallEndedListener { } to StallEndedEvent::class,
            OnStallStartedListener { } to StallStartedEvent::class,
            OnVideoPlaybackQualityChangedListener { } to VideoPlaybackQualityChangedEvent::class,
            OnVideoSizeChangedListener { } to VideoSizeChangedEvent::class,
        )
        expected.forEach { (listener, eventClass) -> assertEquals(eventClass, listener.extractMetadata().eventType) }
    }
}
