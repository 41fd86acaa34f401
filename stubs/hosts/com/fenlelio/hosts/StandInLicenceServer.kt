package com.fenlelio.hosts

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Stand-in for a DRM licence server (a Widevine one), on 127.0.0.1: keeps each licence request it
 * receives (headers and body) and answers it with a licence for those keys, valid for [duration]
 * seconds (an hour unless set), in the form ShadowMediaDrm takes.
 */
class StandInLicenceServer : AutoCloseable {
    class Request(val headers: Headers, val body: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val received: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    @Volatile var duration = 3600
    val url: String get() = "http://127.0.0.1:${server.address.port}/licence"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            received.add(Request(exchange.requestHeaders, body))
            val bytes = "licence duration=$duration for $body".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
