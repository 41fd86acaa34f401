/*
 * Carries a loaded HTTP response together with the request that produced it; the body is a var, so
 * a preprocessing callback can replace it.
 */
package com.bitmovin.player.config.network

data class HttpResponse(
    val httpRequest: HttpRequest,
    val url: String,
    val status: Int,
    val headers: Map<String, String>,
    var body: ByteArray
) {
    // The body is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HttpResponse

        if (httpRequest != other.httpRequest) return false
        if (url != other.url) return false
        if (status != other.status) return false
        if (headers != other.headers) return false
        if (!body.contentEquals(other.body)) return false

        return true
    }

    /**
     * Combines the fields with factor 31 and hashes the body by content, so responses equal under
     * equals get equal hashes.
     */
    override fun hashCode(): Int {
        var result = httpRequest.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + status
        result = 31 * result + headers.hashCode()
        result = 31 * result + body.contentHashCode()
        return result
    }
}
