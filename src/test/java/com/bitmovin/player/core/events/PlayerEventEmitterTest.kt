/*
 * Covers PlayerEventEmitter's listener handling: Kotlin function references and Java
 * InternalEventListener objects added and removed by event class, once-listeners, and isolation of
 * a throwing listener. It also covers the running flag that start and stop toggle. Each test gets
 * a fresh emitter on the main looper and a fresh received list.
 */
package com.bitmovin.player.core.events

import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.core.takeIfRunning
import com.bitmovin.player.events.InternalEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerEventEmitterTest {
    private val emitter = PlayerEventEmitter(Handler(Looper.getMainLooper()))
    private val received = mutableListOf<Int>()

    /**
     * A member function lets the test pass ::onError in two places; bound references to the same
     * function on the same receiver are equal, which removal relies on.
     */
    private fun onError(event: ErrorEvent) {
        received += event.code
    }

    @Test
    fun aListenerIsCalledUntilTheSameListenerRemovesIt() {
        emitter.addEventListener(ErrorEvent::class, ::onError)
        // Negating the code tells this listener's entries apart from those of onError.
        val javaListener = InternalEventListener<ErrorEvent> { received += -it.code }
        emitter.addEventListener(ErrorEvent::class.java, javaListener)

        emitter.dispatchEvent(ErrorEvent(1, "a"))
        emitter.removeEventListener(ErrorEvent::class, ::onError)
        emitter.removeEventListener(ErrorEvent::class.java, javaListener)
        emitter.dispatchEvent(ErrorEvent(2, "b"))

        // Both listeners ran for code 1, and neither ran for code 2 after removal, giving [1, -1].
        assertEquals(listOf(1, -1), received)
    }

    @Test
    fun aOnceListenerRunsOnlyOnce() {
        emitter.addOnceListener(ErrorEvent::class) { received += code }
        emitter.addEventListener(ErrorEvent::class, ::onError)

        emitter.dispatchEvent(ErrorEvent(1, "a"))
        emitter.dispatchEvent(ErrorEvent(2, "b"))

        // The once-listener and onError both see code 1, and only onError sees code 2, giving [1,
        // 1, 2].
        assertEquals(listOf(1, 1, 2), received)
    }

    @Test
    fun aThrowingListenerDoesNotStopTheOthersAndItsErrorSurfacesOnTheMainThread() {
        emitter.addEventListener(ErrorEvent::class) { throw IllegalStateException("listener") }
        emitter.addEventListener(ErrorEvent::class, ::onError)

        emitter.dispatchEvent(ErrorEvent(7, "a"))
        // The second listener already ran even though the first threw during the same dispatch.
        assertEquals(listOf(7), received)

        try {
            // The listener's exception is expected only when the main looper is idled, not from
            // dispatchEvent itself.
            shadowOf(Looper.getMainLooper()).idle()
            fail("the listener's exception was swallowed")
        } catch (e: IllegalStateException) {
            assertEquals("listener", e.message)
        }
    }

    @Test
    fun startAndStopSetTheOneRunningFlag() {
        // takeIfRunning gives null before start and after stop, and the emitter itself while
        // running, in both its extension and function forms.
        assertNull(emitter.takeIfRunning())
        emitter.start()
        assertTrue(emitter.isRunning)
        assertSame(emitter, takeIfRunning(emitter))
        emitter.stop()
        assertNull(emitter.takeIfRunning())
    }
}
