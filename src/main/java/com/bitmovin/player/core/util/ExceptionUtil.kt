package com.bitmovin.player.core.util

import com.bitmovin.player.PlayerException

internal object ExceptionUtil {
    /**
     * Whether [error] or one of its causes is a [PlayerException], an error the player raised itself.
     */
    fun isCausedByPlayerException(error: Throwable): Boolean =
        generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }.any { it is PlayerException }
}
