package com.bitmovin.player.config.advertising

import android.view.ViewGroup

/**
 * Wrapper for the requirements of a container for companion ads
 */
data class CompanionAdContainer(val container: ViewGroup, val width: Int, val height: Int)
