package com.bitmovin.player.cast.data

/**
 * The two tags differ in type, so 2 never equals "METADATA" or "2".
 */
const val TYPE_V2: Int = 2
const val TYPE_V3: String = "METADATA"
