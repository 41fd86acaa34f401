package com.bitmovin.player.config.network

import com.google.android.exoplayer2.upstream.DataSource

/**
 * Grows by BUFFER_GROW_SIZE only when the buffer is exactly full. For example, 2048 bytes read
 * into a 2048 buffer gives a 4096 buffer with those bytes kept.
 */
private fun ByteArray.maybeGrow(overallBytesRead: Int): ByteArray =
    if (size == overallBytesRead) {
        this.copyOfRange(0, size + BUFFER_GROW_SIZE)
    } else {
        this
    }

private const val BUFFER_GROW_SIZE = 2048
private const val ERROR_MESSAGE_LIMIT_EXCEEDED = "overallBytesToRead must be <= ${Int.MAX_VALUE}"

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
    return targetByteArray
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
        // A read of 0 bytes also ends the loop. The buffer always has free room at this point,
        // because it grows whenever it fills.
        if (bytesRead == -1 || bytesRead == 0) {
            // Reached end of the stream
            break
        }

        overallBytesRead += bytesRead
        buffer = buffer.maybeGrow(overallBytesRead)
    } while (true)

    // Trims the unused tail, so 2100 bytes read into a 4096 buffer return 2100 bytes.
    val response = buffer.sliceArray(0 until overallBytesRead)
    return response
}

internal fun Map<String, List<String>>.toCommaSeparatedHeaders(): Map<String, String> = entries.map {
    it.key to it.value.joinToString(separator = ",")
}.toMap()

/**
 * Values outside the Int range, such as 3_000_000_000L, return block() instead of being truncated.
 */
internal fun Long.toIntOrDefault(block: () -> Int) =
    if (this in Int.MIN_VALUE..Int.MAX_VALUE) {
        toInt()
    } else {
        block()
    }
