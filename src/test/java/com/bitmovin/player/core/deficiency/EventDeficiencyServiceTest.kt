/*
 * Sends codes through the report overloads of EventDeficiencyService and checks the ErrorEvents
 * that leave the emitter it wraps. It also checks that a WarningEvent passes through unchanged.
 * JUnit builds a new instance per test, so each test has its own emitter, service and error list,
 * and init subscribes before any report.
 */
package com.bitmovin.player.core.deficiency

import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.WarningEvent
import com.bitmovin.player.core.events.PlayerEventEmitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventDeficiencyServiceTest {
    private val emitter = PlayerEventEmitter(Handler(Looper.getMainLooper()))
    private val service = EventDeficiencyService(emitter)
    private val errors = mutableListOf<ErrorEvent>()

    init {
        emitter.addEventListener(ErrorEvent::class) { errors += this }
    }

    @Test
    fun codesBecomeErrorEventsWithTheirMessages() {
        // The three calls use three overloads: arguments only, a null message with arguments, and
        // an empty argument array.
        service.report(5002, arrayOf("https://host/subs.xyz"))
        service.report(3011, null, arrayOf("403"))
        service.report(4004, emptyArray())

        // No looper is idled, yet the events are expected already, in the order reported.
        assertEquals(listOf(5002, 3011, 4004), errors.map { it.code })
        assertTrue(errors[0].message, errors[0].message.contains("https://host/subs.xyz"))
        assertTrue(errors[1].message, errors[1].message.contains("403"))
        // With nothing to insert, the message is exactly what createMessage builds for 4004.
        assertEquals(service.createMessage(4004), errors[2].message)
    }

    @Test
    fun aGivenMessageWinsAndAnUnknownCodeStillReports() {
        assertTrue(service.isEnabled())
        // A message given by the caller is used verbatim instead of the one built for 1016.
        service.report(1016, "Licence denied by the server", arrayOf())
        // An unlisted code such as 9999 still produces an error event, and its argument appears in
        // the message.
        service.report(9999, arrayOf("detail"))

        assertEquals("Licence denied by the server", errors[0].message)
        assertEquals(9999, errors[1].code)
        assertTrue(errors[1].message.contains("detail"))
    }

    @Test
    fun aWarningIsDispatchedAsItIs() {
        val warnings = mutableListOf<WarningEvent>()
        emitter.addEventListener(WarningEvent::class) { warnings += this }
        val warning = WarningEvent(4006, "Could not load thumbnail track")

        service.emitWarning(warning)

        // The received list must hold the very warning instance passed to emitWarning.
        assertEquals(listOf(warning), warnings)
    }
}
