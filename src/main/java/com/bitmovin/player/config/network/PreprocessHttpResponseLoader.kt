/*
 * Buffers an HTTP response so an application callback can replace it before the player reads it.
 * prepare blocks the caller while the whole body of the already opened data source is read on the
 * IO dispatcher, wraps it with URI, status and headers in an HttpResponse, and hands that to the
 * callback. The returned body is kept in a ByteArrayInputStream that read serves, so prepare must
 * run before read.
 */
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
     * A length outside Int range, such as 3_000_000_000, falls back to C.LENGTH_UNSET, so readBody
     * reads until the stream ends.
     */
    private val overallBytesToRead: Int = bytesToRead.toIntOrDefault { C.LENGTH_UNSET }

    private fun createInputStream(): ByteArrayInputStream = runBlocking {
        var response = createResponse(readBody(baseDataSource))
        response = maybePreprocessResponse(response)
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

    /**
     * A null Future keeps the original response; otherwise get blocks until the callback's work
     * finishes, and an exception thrown by get reaches prepare.
     */
    private fun maybePreprocessResponse(response: HttpResponse): HttpResponse {
        return preprocessHttpResponseCallback.preprocessHttpResponse(dataSourceType, response)
            ?.get()
            ?: response
    }

    /**
     * Uses the fixed-size read when the length is known, else the growing read.
     */
    @VisibleForTesting
    suspend fun readBody(dataSource: DataSource) = withContext(scopeProvider.dispatchers().io()) {
        if (overallBytesToRead != C.LENGTH_UNSET) {
            dataSource.readForSetLength(overallBytesToRead)
        } else {
            dataSource.readForUnsetLength()
        }
    }

    fun close() {
        bufferedInputStream?.close()
    }

    /**
     * Returns the byte count of the final, possibly replaced body, which can differ from
     * bytesToRead.
     */
    fun prepare(): Int {
        return createInputStream().available()
    }

    /**
     * Returns -1, like an ended stream, before prepare has built the buffer.
     */
    fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return bufferedInputStream?.read(buffer, offset, readLength) ?: -1
    }
}

/**
 * Grows only once the buffer is full: 2048 bytes read into a 2048-byte array give a 4096-byte
 * copy.
 */
private fun ByteArray.maybeGrow(overallBytesRead: Int): ByteArray =
    if (size == overallBytesRead) {
        this.copyOfRange(0, size + BUFFER_GROW_SIZE)
    } else {
        this
    }

private const val BUFFER_GROW_SIZE = 2048
private const val ERROR_MESSAGE_LIMIT_EXCEEDED = "overallBytesToRead must be <= ${Int.MAX_VALUE}"

/**
 * Loops because one read may return fewer bytes than asked; a length of 100 served as 60 then 40
 * bytes fills the array in two calls.
 */
internal fun DataSource.readForSetLength(length: Int): ByteArray {
    val targetByteArray = ByteArray(length)
    var overallBytesRead = 0
    while (overallBytesRead < length) {
        val bytesRead = read(targetByteArray, overallBytesRead, length - overallBytesRead)

        // Reached end of the stream
        if (bytesRead == -1) {
            break
        }

        overallBytesRead += bytesRead
    }
    // A stream that ends early gives only the bytes read, not a zero-padded array.
    return targetByteArray.copyOf(overallBytesRead)
}

internal fun DataSource.readForUnsetLength(): ByteArray {
    var buffer = ByteArray(BUFFER_GROW_SIZE)
    var overallBytesRead = 0
    do {
        val bytesRead = this.read(
            buffer,
            overallBytesRead,
            buffer.size - overallBytesRead,
        )
        // A zero-byte read also ends the loop, since maybeGrow leaves free space before every
        // read.
        if (bytesRead == -1 || bytesRead == 0) {
            // Reached end of the stream
            break
        }

        overallBytesRead += bytesRead
        buffer = buffer.maybeGrow(overallBytesRead)
    } while (true)

    return buffer.sliceArray(0 until overallBytesRead)
}

/**
 * Joins repeated values, so a header with values a and b becomes a,b.
 */
internal fun Map<String, List<String>>.toCommaSeparatedHeaders(): Map<String, String> = entries.map {
    it.key to it.value.joinToString(separator = ",")
}.toMap()

internal fun Long.toIntOrDefault(block: () -> Int) =
    if (this in Int.MIN_VALUE..Int.MAX_VALUE) {
        toInt()
    } else {
        block()
    }
