package com.bitmovin.player.analytics

import com.bitmovin.player.json.JsonConverter
import com.bitmovin.player.util.postJson
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Sends each [AnalyticsPayload] as JSON over HTTP to the impression endpoint, off the calling
 * thread. A failed report goes to [TimestampListener.onReportFailed]; a delivered one lets the
 * listener resend what failed before. The system property [ENDPOINT_PROPERTY] points it at another
 * endpoint (this machine, for runs and tests).
 */
class AnalyticsReporter(private val endpoint: String = System.getProperty(ENDPOINT_PROPERTY) ?: DEFAULT_ENDPOINT) {
    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var timestampListener: TimestampListener? = null

    fun setTimestampListener(listener: TimestampListener?) {
        timestampListener = listener
    }

    fun report(payload: AnalyticsPayload) {
        val body = JsonConverter.getInstance().toJson(payload)
        executor.execute {
            val delivered = try {
                send(body)
            } catch (e: IOException) {
                false
            }
            if (delivered) {
                timestampListener?.resendStoredTimestamps(payload)
            } else {
                timestampListener?.onReportFailed(payload)
            }
        }
    }

    private fun send(body: String): Boolean = postJson(endpoint, body).first in 200..299

    companion object {
        const val ENDPOINT_PROPERTY = "bitmovin.impression.url"
        const val DEFAULT_ENDPOINT = "https://licensing.example/impression"
    }
}
