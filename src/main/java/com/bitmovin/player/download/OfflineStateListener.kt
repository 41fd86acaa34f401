package com.bitmovin.player.download

/** Told when a pause or resume of an [OfflineDownloadManager] has taken effect. */
internal interface OfflineStateListener {
    fun onSuspended()
    fun onResumed()
}

/** A pause or resume that was requested and not yet confirmed. */
internal enum class OfflineDownloadState { NONE, PAUSED, RESUMED }
