package com.bitmovin.player.config.vr

/**
 * A viewing direction in degrees.
 */
data class ViewingDirection(val pitch: Double, val roll: Double, val yaw: Double)
