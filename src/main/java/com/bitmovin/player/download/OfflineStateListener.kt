package com.bitmovin.player.download

/** Told when a pause or resume of an [OfflineDownloadManager] has taken effect, or of an error of the download service. */
internal interface OfflineStateListener {
    fun onSuspended()
    fun onResumed()
    fun onError(code: Int, message: String?)
}

/** A pause or resume that was requested and not yet confirmed. */
internal enum class OfflineDownloadState { NONE, PAUSED, RESUMED }
