package com.bitmovin.player.core.deficiency

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.WarningEvent
import com.bitmovin.player.core.Component

/**
 * Reports the player's errors and warnings as events, turning error codes into messages.
 */
internal interface DeficiencyService : Component {
    fun isEnabled(): Boolean

    fun report(errorEvent: ErrorEvent)

    /**
     * Reports [code] with [message], or with the code's own message filled with [replacements]
     * when [message] is null.
     */
    fun report(code: Int, message: String?, replacements: Array<out String?>)

    fun report(code: Int, replacements: Array<out String?>)

    fun emitWarning(warningEvent: WarningEvent)

    fun createMessage(code: Int, vararg replacements: String?): String
}
