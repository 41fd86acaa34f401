package com.bitmovin.player

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/**
 * Serves the DASH fixture (src/test/resources/dash) on 127.0.0.1, telling [onRequest] each path
 * asked for; a missing file answers 404.
 */
fun serveDashFixture(onRequest: (String) -> Unit = {}): HttpServer {
    val dir = File(DashFixtureServer::class.java.getResource("/dash/stream.mpd")!!.toURI()).parentFile
    return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.path.removePrefix("/"))
            val bytes = if (file.isFile) file.readBytes() else null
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
