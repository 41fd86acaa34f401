package com.bitmovin.player.core.live

import android.os.SystemClock
import com.google.android.exoplayer2.util.Util
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Reads the reference (wall-clock) time from a synchronization source: a URL whose body is an
 * xs:dateTime (ISO 8601) or a number of seconds since the epoch. The reference time is taken
 * half-way through the request, and kept with the elapsed realtime of that moment.
 */
open class SourceProbe {
    @Volatile
    private var reference = 0L to 0L

    /** Held while [synchronize] runs. */
    private val probing = ReentrantLock()

    /** The last reference time in milliseconds since the epoch, or 0 before any source answered. */
    open fun getReferenceTime(): Long = reference.first

    /** [SystemClock.elapsedRealtime] at the moment of [getReferenceTime]. */
    open fun getReferenceElapsedTime(): Long = reference.second

    /**
     * Reads [source] with the given timeout in milliseconds. Returns true when it answered with a
     * time within the timeout.
     */
    open fun synchronize(source: String, timeoutMs: Int): Boolean = probing.withLock { probe(source, timeoutMs) }

    /** Waits, at most [timeoutMs] milliseconds, for a [synchronize] still running to end. */
    open fun awaitSynchronization(timeoutMs: Long) {
        if (probing.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) probing.unlock()
    }

    private fun probe(source: String, timeoutMs: Int): Boolean {
        val start = SystemClock.elapsedRealtime()
        val body = try {
            val connection = URL(source).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            try {
                connection.inputStream.bufferedReader().use { it.readText() }.trim()
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            return false
        }
        val end = SystemClock.elapsedRealtime()
        val time = body.toDoubleOrNull()?.let { (it * 1000).toLong() }
            ?: runCatching { Util.parseXsDateTime(body) }.getOrNull()
            ?: return false
        if (end - start > timeoutMs) return false
        val roundTrip = end - start
        reference = time + roundTrip / 2 to start + roundTrip / 2
        return true
    }
}
