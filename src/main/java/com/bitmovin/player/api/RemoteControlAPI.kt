package com.bitmovin.player.api

/**
 * Control of a remote playback device (Google Cast).
 */
interface RemoteControlAPI {
    fun isCastAvailable(): Boolean

    fun isCasting(): Boolean

    fun castVideo()

    fun castStop()
}
