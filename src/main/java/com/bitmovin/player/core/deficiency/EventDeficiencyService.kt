package com.bitmovin.player.core.deficiency

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.WarningEvent
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.events.EventEmitter

private val messages = mapOf(
    1016 to "The license check failed.",
    1017 to "The license is not valid for this domain.",
    1018 to "The player key is missing or invalid.",
    3011 to "The DRM license request failed with HTTP status %s.",
    4000 to "A DRM session error occurred: %s",
    4004 to "The DRM keys have expired.",
    4006 to "Could not load the track %s.",
    5002 to "The subtitle track %s could not be loaded: its MIME type is unknown.",
)

/**
 * Dispatches errors as [ErrorEvent]s and warnings as [WarningEvent]s on the player's emitter.
 */
internal class EventDeficiencyService(
    private val eventEmitter: EventEmitter
) : PlayerComponent(), DeficiencyService {

    // Errors are always reported: the licence check's denial depends on it.
    override fun isEnabled() = true

    override fun report(errorEvent: ErrorEvent) = eventEmitter.dispatchEvent(errorEvent)

    override fun report(code: Int, message: String?, replacements: Array<out String?>) =
        report(ErrorEvent(code, message ?: createMessage(code, *replacements)))

    override fun report(code: Int, replacements: Array<out String?>) = report(code, null, replacements)

    override fun emitWarning(warningEvent: WarningEvent) = eventEmitter.dispatchEvent(warningEvent)

    // A missing replacement reads as "unknown"; a code without a message gets a generic one.
    override fun createMessage(code: Int, vararg replacements: String?): String {
        val template = messages[code] ?: return "Error $code" + replacements.joinToString("") { ": $it" }
        val count = Regex("%s").findAll(template).count()
        return template.format(*Array(count) { replacements.getOrNull(it) ?: "unknown" })
    }
}
