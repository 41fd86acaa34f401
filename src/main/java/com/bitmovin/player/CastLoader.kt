package com.bitmovin.player

import com.bitmovin.player.cast.CastSourceItem
import com.bitmovin.player.cast.GoogleCastReceiverVersion
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.util.TimeUtils
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastSession

/**
 * Loads the player's current source, with its title, description and poster, on the receiver of
 * a cast session.
 */
internal class CastLoader(
    private val configService: ConfigurationSource,
    private val receiverVersion: GoogleCastReceiverVersion,
) {
    /**
     * Unless [force] is set, a receiver that already plays the source (a resumed session) keeps
     * playing it.
     */
    fun load(
        session: CastSession,
        autoplay: Boolean,
        playbackSpeed: Float,
        startOffset: Double,
        startOffsetTimelineReference: TimelineReferencePoint?,
        force: Boolean,
    ) {
        val sourceItem = configService.getConfiguration().sourceItem ?: return
        val client = session.remoteMediaClient ?: return
        val castSourceItem = CastSourceItem(sourceItem)
        if (!force && castSourceItem.matchesContentId(receiverVersion, client.mediaInfo?.contentId)) return

        val request = MediaLoadRequestData.Builder()
            .setMediaInfo(castSourceItem.createMediaInfo(receiverVersion, startOffset, startOffsetTimelineReference))
            .setAutoplay(autoplay)
            .setPlaybackRate(playbackSpeed.toDouble())
        // A V2 receiver reads the start offset from the content id.
        if (receiverVersion == GoogleCastReceiverVersion.V3) request.setCurrentTime(TimeUtils.toMillis(startOffset))
        client.load(request.build())
    }
}
