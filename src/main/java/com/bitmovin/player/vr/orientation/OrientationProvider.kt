package com.bitmovin.player.vr.orientation

/**
 * A source of viewing direction changes (gyroscope, touch).
 */
interface OrientationProvider
