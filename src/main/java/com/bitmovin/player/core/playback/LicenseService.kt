package com.bitmovin.player.core.playback

import android.os.Handler
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.json.JsonConverter
import com.bitmovin.player.util.postJson
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Asks the licensing server whether the player key may play in this app. The request is a JSON
 * POST of the [LicenseAnalytics] values; the answer is read into a [LicenseResult] and handed to
 * the callback on [handler]. A failed request or an unreadable answer counts as a refusal.
 *
 * The server is the one [ConfigurationSource.getSourceId] names; the system property
 * [SERVER_URL_PROPERTY] points the player at another one (this machine, for runs and tests).
 */
class LicenseService(
    private val configurationSource: ConfigurationSource,
    private val handler: Handler,
) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var pending: Future<*>? = null

    fun request(callback: LicenseCallback, analytics: LicenseAnalytics) {
        val url = System.getProperty(SERVER_URL_PROPERTY) ?: configurationSource.sourceId
        pending = executor.submit {
            val result = try {
                post(url, JsonConverter.getInstance().toJson(analytics))
            } catch (e: IOException) {
                LicenseResult(message = "License request failed: ${e.message}")
            }
            if (!Thread.currentThread().isInterrupted) {
                handler.post { callback.onResult(result) }
            }
        }
    }

    fun cancel() {
        pending?.cancel(true)
        pending = null
    }

    private fun post(url: String, body: String): LicenseResult {
        val (code, answer) = postJson(url, body)
        return runCatching { JsonConverter.getInstance().fromJson(answer, LicenseResult::class.java) }.getOrNull()
            ?: LicenseResult(message = "License server answered $code")
    }

    companion object {
        const val SERVER_URL_PROPERTY = "bitmovin.licensing.url"
    }
}
