package com.bitmovin.player

import com.bitmovin.player.api.event.data.ErrorEvent

/**
 * Thrown by the player when an operation fails; [errorEvent] is the error to report.
 */
class PlayerException(val errorEvent: ErrorEvent) : Exception(errorEvent.message)
