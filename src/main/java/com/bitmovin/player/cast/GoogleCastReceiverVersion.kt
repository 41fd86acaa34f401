package com.bitmovin.player.cast

/**
 * The kind of receiver application the sender talks to.
 */
enum class GoogleCastReceiverVersion {
    /** The receiver that takes the player's commands and state as custom messages. */
    V2,

    /** A Cast Application Framework receiver, driven through the media channel. */
    V3,
}
