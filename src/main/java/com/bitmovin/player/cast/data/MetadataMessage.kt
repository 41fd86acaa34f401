package com.bitmovin.player.cast.data

/**
 * The type is untyped so both the Int and the String tag fit. Values in data may be null.
 */
data class MetadataMessage(
    val type: Any,
    val data: Map<String, Any?>
)
