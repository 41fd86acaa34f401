package com.bitmovin.player.config.network

import com.bitmovin.player.model.drm.DrmData

/**
 * This class represents an HTTP request that belongs to a DRM configuration.
 *
 * @param drmData               The applied DRM configuration.
 * @param url                   The url that is used by the request.
 * @param headers               The HTTP headers that are used by this request. May be `null`.
 * @param body                  Bytes that will be uploaded as the body of the request.
 *                              May be `null` if the request has no body.
 * @param httpMethod            The HTTP method of the request.
 */
class DrmRequest(val drmData: DrmData, url: String, headers: MutableMap<String, String>?,
                 body: ByteArray?, httpMethod: String)
    : HttpRequest(url, headers, body, httpMethod)
