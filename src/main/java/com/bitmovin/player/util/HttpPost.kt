package com.bitmovin.player.util

import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs [body] as JSON to [url] and returns the response code with the response body (the error
 * body for codes of 400 and above).
 */
internal fun postJson(url: String, body: String, timeoutMs: Int = 10_000): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    } finally {
        connection.disconnect()
    }
}
