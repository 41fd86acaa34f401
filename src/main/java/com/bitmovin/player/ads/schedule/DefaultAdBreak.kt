package com.bitmovin.player.ads.schedule

import com.bitmovin.player.model.advertising.Ad
import com.bitmovin.player.model.advertising.AdBreak
import java.util.UUID

/**
 * The ad break of a scheduled ad item: its ad, due at [scheduleTime] seconds of the content.
 */
internal data class DefaultAdBreak(
    override val scheduleTime: Double,
    override val ads: List<Ad>,
    override val replaceContentDuration: Double?,
    override val id: String = UUID.randomUUID().toString(),
) : AdBreak {
    constructor(item: ScheduledAdItem, mediaDuration: Double) :
        this(item.resolveTimeOffset(mediaDuration), listOfNotNull(item.ad), item.adItem.replaceContentDuration)
}
