package com.bitmovin.player.config.network

import androidx.annotation.VisibleForTesting
import com.bitmovin.player.util.ScopeProvider
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Reads the response of an [HttpDataSource], passes it to the [PreprocessHttpResponseCallback] and buffers the
 * resulting body. This class doesn't make any guarantees about thread safety.
 */
internal class PreprocessHttpResponseLoader(
    private val httpRequest: HttpRequest,
    private val preprocessHttpResponseCallback: PreprocessHttpResponseCallback,
    private val dataSourceType: HttpRequestType,
    private val baseDataSource: HttpDataSource,
    private val scopeProvider: ScopeProvider,
    bytesToRead: Long
) {
    private var bufferedInputStream: ByteArrayInputStream? = null
    /**
     * The body is buffered in one byte array, so the length must fit in an Int. Otherwise
     * C.LENGTH_UNSET is used and the body is read to its end.
     */
    private val overallBytesToRead: Int = bytesToRead.toIntOrDefault { C.LENGTH_UNSET }

    /**
     * Blocks the calling thread while the body is read on the IO dispatcher and the callback's
     * Future is awaited.
     */
    private fun createInputStream(): ByteArrayInputStream = runBlocking {
        var response = createResponse(readBody(baseDataSource))
        response = maybePreprocessResponse(response)
        // Stored so read and close use this stream; before prepare, read returns -1.
        return@runBlocking ByteArrayInputStream(response.body)
            .also { bufferedInputStream = it }
    }

    private fun createResponse(body: ByteArray): HttpResponse {
        return HttpResponse(
            httpRequest,
            baseDataSource.uri?.toString() ?: throw IllegalStateException("Uri in DataSource must not be null"),
            baseDataSource.responseCode,
            baseDataSource.responseHeaders.toCommaSeparatedHeaders(),
            body
        )
    }

    private fun maybePreprocessResponse(response: HttpResponse): HttpResponse {
        return preprocessHttpResponseCallback.preprocessHttpResponse(dataSourceType, response)
            ?.get()
            ?: response
    }

    @VisibleForTesting
    suspend fun readBody(dataSource: DataSource) = withContext(scopeProvider.dispatchers().io()) {
        if (overallBytesToRead != C.LENGTH_UNSET) {
            readForSetLength(dataSource, overallBytesToRead.toInt())
        } else {
            readForUnsetLength(dataSource)
        }
    }

    fun close() {
        bufferedInputStream?.close()
    }

    fun prepare(): Int {
        // For a byte array stream this is the whole body size: a 1024-byte body gives 1024.
        return createInputStream().available()
    }

    fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // Returns -1 both at the end of the body and before prepare has run.
        return bufferedInputStream?.read(buffer, offset, readLength) ?: -1
    }
}
