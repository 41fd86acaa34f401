package com.bitmovin.player.config.network

/**
 * Hooks into the player's HTTP requests and responses. Not parcelled and not part of the JSON.
 */
class NetworkConfiguration {
    /** Called before a request is sent; may replace it. */
    var preprocessHttpRequestCallback: PreprocessHttpRequestCallback? = null

    /** Called with each fully read response; may replace it. */
    var preprocessHttpResponseCallback: PreprocessHttpResponseCallback? = null
}
