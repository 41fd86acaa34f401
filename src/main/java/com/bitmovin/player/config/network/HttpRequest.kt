package com.bitmovin.player.config.network

/**
 * An HTTP request as handed to the preprocessing callbacks. Equal when all parts are equal,
 * the body compared by content.
 */
open class HttpRequest(
    var url: String,
    var headers: MutableMap<String, String>?,
    var body: ByteArray?,
    var method: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HttpRequest
        return url == other.url && headers == other.headers && method == other.method &&
            body.contentEquals(other.body)
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + (headers?.hashCode() ?: 0)
        result = 31 * result + body.contentHashCode()
        return 31 * result + method.hashCode()
    }
}
