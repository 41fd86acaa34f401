package com.bitmovin.player

import android.content.Context
import com.bitmovin.player.config.PlayerConfiguration

/**
 * The player variant that never casts itself and reports no session analytics.
 */
class CastBitmovinPlayer(context: Context, playerConfiguration: PlayerConfiguration) :
    BitmovinPlayer(context, playerConfiguration, false)
