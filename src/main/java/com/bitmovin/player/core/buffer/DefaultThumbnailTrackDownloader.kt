/*
 * Downloads a thumbnail track from a network URL, an app asset or a local file, and hands the
 * stream to a WebVTT thumbnail parser, all on the IO dispatcher. Every outcome comes back as a
 * ThumbnailResult instead of an exception. Load, cancel and close failures use warning code 4006,
 * and parse failures use 5002. runInScope checks that the coroutine is still active before each
 * stream is opened, and createWarning logs each failure before building its warning event.
 */
package com.bitmovin.player.core.buffer

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.URLUtil
import com.bitmovin.player.api.event.data.WarningEvent
import com.bitmovin.player.offline.thumbnail.WebVttThumbnailParser
import com.bitmovin.player.util.ScopeProvider
import com.google.android.exoplayer2.text.SubtitleDecoderException
import com.google.android.exoplayer2.util.Util
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger(DefaultThumbnailTrackDownloader::class.java)

internal class DefaultThumbnailTrackDownloader(
    private val asset: AssetManager,
    private val scopeProvider: ScopeProvider,
    private val webVttThumbnailParser: WebVttThumbnailParser,
) : ThumbnailTrackDownloader {

    // An empty URL fails at once with 4006, before any parsing or I/O is done.
    override suspend fun loadThumbnails(url: String) = withContext(scopeProvider.dispatchers().io()) {
        if (url.isEmpty()) {
            return@withContext ThumbnailResult.Failure(
                WarningEvent(
                    4006,
                    "Could not load track",
                ),
            )
        }

        val uri = Uri.parse(url)
        var inputStream: InputStream? = null

        try {
            inputStream = when {
                URLUtil.isNetworkUrl(url) -> {
                    runInScope {
                        // The connect timeout applies only to setting up the connection, not to
                        // reading the response.
                        val urlConnection = URL(url).openConnection().apply {
                            connectTimeout = TimeoutMillis
                        }
                        urlConnection.getInputStream()
                    }
                }
                // The asset manager expects a path relative to the assets folder
                URLUtil.isAssetUrl(url) -> runInScope { asset.open(url.removePrefix("file:///android_asset/")) }
                // If the parsed URI has no path, the raw URL string is used as the file name.
                Util.isLocalFileUri(uri) -> runInScope { FileInputStream(uri.path ?: url) }
                else -> throw IOException("Unable to categorize uri scheme")
            }

            // The Failure after the elvis operator is the result only when no stream was produced.
            inputStream?.let {
                val thumbnails = webVttThumbnailParser.parse(uri, it)
                return@withContext ThumbnailResult.Success(thumbnails)
            } ?: ThumbnailResult.Failure(
                WarningEvent(
                    4006,
                    "Thumbnails download has been cancelled",
                ),
            )
        } catch (e: IOException) {
            // The parser's decode errors arrive wrapped in an IOException. For example, a
            // malformed cue gives 5002, while a missing file or a refused connection gives 4006.
            val warning = if (e.cause is SubtitleDecoderException) {
                createWarning(5002, "Could not parse thumbnail track", e)
            } else {
                createWarning(4006, "Could not load thumbnail track", e)
            }

            return@withContext ThumbnailResult.Failure(warning)
        } catch (e: CancellationException) {
            logger.debug("Thumbnails download has been cancelled", e)
            return@withContext ThumbnailResult.Failure(
                WarningEvent(
                    4006,
                    "Thumbnails download has been cancelled",
                ),
            )
        } finally {
            // Closing runs on every path. A failure to close is only logged and does not change
            // the result already chosen.
            try {
                inputStream?.close()
            } catch (e: IOException) {
                // The warning is only logged
                createWarning(4006, "Could not close input stream", e)
            }
        }
    }

    // Throws CancellationException if the job is no longer active, so a cancelled load never opens
    // a new connection or file.
    private fun <R> CoroutineScope.runInScope(block: () -> R): R {
        ensureActive()
        return block()
    }

    // Logs the message with its exception at warn level, but the returned event carries only the
    // code and the message.
    private fun createWarning(code: Int, message: String, exception: Exception): WarningEvent {
        logger.warn(message, exception)
        return WarningEvent(code, message)
    }

    companion object {
        private const val TimeoutMillis = 10_000
    }
}
