package com.bitmovin.player.util.track

import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.track.SubtitleTrack
import java.util.Locale

object TrackLabelFormatter {
    /**
     * The track's own label; without one, the name of its language in the device's language, else
     * its id. The source's labeling configuration names no rules yet.
     */
    @JvmStatic
    fun formatLabel(sourceItem: SourceItem?, track: SubtitleTrack): String =
        track.label ?: track.language?.let { Locale(it).displayLanguage } ?: track.id ?: ""
}
