package com.bitmovin.player.util

import com.bitmovin.player.config.track.Cue

/**
 * Conversions between the player's subtitle cues and ExoPlayer's.
 */
object CueConverter {
    object CastUtils {
        @JvmStatic
        fun createExoPlayerCueFromBitmovinCue(cue: Cue): com.google.android.exoplayer2.text.Cue =
            com.google.android.exoplayer2.text.Cue.Builder().setText(cue.text ?: "").build()
    }
}
