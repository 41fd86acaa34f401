package com.bitmovin.player.core.buffer

/**
 * Loads and parses a thumbnail track.
 */
internal interface ThumbnailTrackDownloader {
    suspend fun loadThumbnails(url: String): ThumbnailResult
}
