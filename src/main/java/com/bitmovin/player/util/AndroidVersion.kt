package com.bitmovin.player.util

import android.os.Build

/**
 * The Android version the player runs on.
 */
object AndroidVersion {
    /**
     * Whether this Android version needs no licence check. None does, so the check always runs.
     */
    @JvmStatic
    fun isBypassed(): Boolean = false

    @JvmStatic
    fun current(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun sdkInt(): Int = Build.VERSION.SDK_INT
}
