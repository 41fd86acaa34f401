/*
 * Message pairing an untyped type value with a nullable-valued data map.
 */
package com.bitmovin.player.cast.data

data class MetadataMessage(
    val type: Any,
    val data: Map<String, Any?>
)

const val TYPE_V2: Int = 2
const val TYPE_V3: String = "METADATA"
