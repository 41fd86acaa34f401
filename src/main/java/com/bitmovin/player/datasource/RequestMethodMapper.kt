package com.bitmovin.player.datasource

import com.google.android.exoplayer2.upstream.DataSpec

/** Maps a DataSpec HTTP method to its name ("GET", "POST", "HEAD") and back. */
internal object RequestMethodMapper {
    @JvmStatic
    fun toMethodName(httpMethod: Int): String = DataSpec.getStringForHttpMethod(httpMethod)

    @JvmStatic
    fun toHttpMethod(methodName: String): Int = when (methodName.uppercase()) {
        "POST" -> DataSpec.HTTP_METHOD_POST
        "HEAD" -> DataSpec.HTTP_METHOD_HEAD
        else -> DataSpec.HTTP_METHOD_GET
    }
}
