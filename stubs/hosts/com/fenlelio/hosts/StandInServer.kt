package com.fenlelio.hosts

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Stand-in for the servers the player reports to and asks, which can't be had here: the licensing
 * server ([licensingServer], which always refuses), the impression endpoint and the analytics
 * backend ([collector], which accept and keep what they receive). It listens on 127.0.0.1 and keeps
 * each request body it receives.
 */
class StandInServer private constructor(private val status: Int, private val answer: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            received.add(exchange.requestBody.bufferedReader().readText())
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun licensingServer() = StandInServer(403, """{"status":"denied","message":"License key not valid for this domain"}""")

        @JvmStatic
        fun collector() = StandInServer(200, "")
    }
}
