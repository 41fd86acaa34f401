package com.bitmovin.player.config.vr

/**
 * A rotation vector: x, y and z in degrees.
 */
data class Vector3(val x: Double, val y: Double, val z: Double)
