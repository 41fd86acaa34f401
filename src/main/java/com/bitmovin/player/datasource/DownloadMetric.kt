package com.bitmovin.player.datasource

import com.bitmovin.player.config.network.HttpRequestType

/**
 * Statistics of one HTTP request, filled by [MetricsHttpDataSource] from open() to close().
 * A request counts as completed until a failure marks it otherwise.
 */
class DownloadMetric(val requestType: HttpRequestType, val url: String, private val startMs: Long) {
    @get:JvmName("isCompleted")
    var isCompleted = true
        private set
    var responseCode = 0
    var contentLength = 0L
        private set
    private var endMs = startMs

    val durationMs: Long
        get() = endMs - startMs

    fun setSuccessful(successful: Boolean) {
        isCompleted = successful
    }

    fun setEndTime(endTimeMs: Long) {
        endMs = endTimeMs
    }

    fun addBytesLoaded(bytes: Int) {
        contentLength += bytes
    }
}
