package com.bitmovin.player

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/**
 * Serves the DASH fixture (src/test/resources/dash) on 127.0.0.1, telling [onRequest] each path
 * asked for; a missing file answers 404. "/live.mpd" is its video as a live stream (40 s window)
 * begun at [liveSince] (ms since the epoch): chunk n > 3 is chunk (n - 1) % 3 + 1 moved to (n - 1) * 2 s.
 */
fun serveDashFixture(liveSince: Long = 0, onRequest: (String) -> Unit = {}): HttpServer {
    val dir = File(DashFixtureServer::class.java.getResource("/dash/stream.mpd")!!.toURI()).parentFile
    return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.path.removePrefix("/"))
            val n = Regex("chunk-stream0-(\\d+).m4s").matchEntire(file.name)?.groupValues?.get(1)?.toLong() ?: 0
            val bytes = when {
                file.name == "live.mpd" -> File(dir, "stream.mpd").readText().replace("type=\"static\"", "type=\"dynamic\" " +
                    "availabilityStartTime=\"${Instant.ofEpochMilli(liveSince)}\" timeShiftBufferDepth=\"PT40S\" suggestedPresentationDelay=\"PT4S\"")
                    .replace(Regex("mediaPresentationDuration=\"[^\"]*\"|<AdaptationSet id=\"1\".*</AdaptationSet>", RegexOption.DOT_MATCHES_ALL), "")
                    .toByteArray()
                n > 3 -> File(dir, "chunk-stream0-0000${(n - 1) % 3 + 1}.m4s").readBytes().also {
                    ByteBuffer.wrap(it).putLong(String(it, Charsets.ISO_8859_1).indexOf("tfdt") + 8, (n - 1) * 20480) // timescale 10240
                }
                file.isFile -> file.readBytes()
                else -> null
            }
            onRequest(exchange.requestURI.path)
            exchange.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
}

/**
 * Runs the main looper until [condition] holds, failing after 20 s. Robolectric's clock, which
 * ExoPlayer's threads read, moves with it at about real speed.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

private object DashFixtureServer
