package com.bitmovin.player.core.ads

import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.core.PlayerComponent2

/**
 * The subtitle tracks of the cast receiver.
 */
interface SubtitleService : PlayerComponent2 {
    fun addSubtitle(track: SubtitleTrack)

    fun getAvailableSubtitles(): Array<SubtitleTrack>

    fun getSubtitle(): SubtitleTrack

    fun removeSubtitle(id: String)

    fun setSubtitle(id: String?)

    companion object {
        /**
         * The "subtitles off" track. Its id is null, so the receiver reads it as no active text
         * track.
         */
        @JvmField
        val NO_SUBTITLE = SubtitleTrack(null, "off", null, false, null)
    }
}
