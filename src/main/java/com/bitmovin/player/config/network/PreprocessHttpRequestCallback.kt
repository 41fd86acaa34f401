package com.bitmovin.player.config.network

import java.util.concurrent.Future

/**
 * Callback used to modify an HTTP request before the player's internal HTTP client sends it.
 * Returning null sends the request unchanged; otherwise the player waits for the [Future] and
 * sends the request it yields.
 */
interface PreprocessHttpRequestCallback {
    fun preprocessHttpRequest(type: HttpRequestType, request: HttpRequest): Future<HttpRequest>?
}
