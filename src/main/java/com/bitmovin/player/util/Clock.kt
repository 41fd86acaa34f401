package com.bitmovin.player.util

/**
 * The wall clock, in milliseconds since the epoch.
 */
fun interface Clock {
    fun getCurrentTime(): Long

    companion object {
        @JvmField
        val SYSTEM = Clock { System.currentTimeMillis() }
    }
}
