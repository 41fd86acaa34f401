package com.bitmovin.analytics.enums

/** The player a collector reports on. */
enum class PlayerType {
    BITMOVIN
}
