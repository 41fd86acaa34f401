package com.bitmovin.player.api.event.data

import com.bitmovin.player.config.network.HttpRequestType

/**
 * A download of the player finished.
 */
class DownloadFinishedEvent internal constructor(
    /**
     * What was downloaded
     */
    val downloadType: HttpRequestType,
    /**
     * The requested URL
     */
    val url: String,
    /**
     * The URL the request was redirected to, if it was
     */
    val lastRedirectLocation: String?,
    /**
     * The time the download took, in seconds
     */
    val downloadTime: Double,
    /**
     * The HTTP status code of the response
     */
    val httpStatus: Int,
    /**
     * The number of bytes downloaded
     */
    val size: Long,
    /**
     * Whether the download completed
     */
    val isSuccess: Boolean,
) : BitmovinPlayerEvent()
