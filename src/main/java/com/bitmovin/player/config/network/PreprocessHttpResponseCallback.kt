package com.bitmovin.player.config.network

import java.util.concurrent.Future

/**
 * Callback used to modify any HTTP response that is loaded via the player's internal HTTP client.
 *
 * This callback provides a [Future] that is created by the application and only used by the player once it really
 * needs to process this response. Inside the callback, the application is free to decide whether it wants to obtain
 * a [Future] by executing a lambda on any [java.util.concurrent.ExecutorService], or by returning a `null` value.
 *
 * If null is returned, the original HTTP response is used without modifications. Otherwise the returned [Future] is
 * obtained via `get` and either the original [HttpResponse] or a modified version is returned.
 *
 * Be aware that `get` blocks the loading thread until the [Future] completes, so a [Future] that never completes
 * makes that thread hang forever.
 */
interface PreprocessHttpResponseCallback {
    /**
     * Gets the fully read response. Returning null keeps it unchanged. A returned Future is
     * awaited with get on the loading thread, and any exception from get reaches the caller of
     * prepare.
     */
    fun preprocessHttpResponse(type: HttpRequestType, response: HttpResponse): Future<HttpResponse>?
}
