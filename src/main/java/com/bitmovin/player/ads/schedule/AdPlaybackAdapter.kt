package com.bitmovin.player.ads.schedule

import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.model.advertising.AdQuartile
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

/**
 * A callback of the ad player that does nothing: subclasses override what they need. Besides IMA's
 * callbacks, the ad player reports the quartiles, the start of playback and the source it loaded.
 */
internal abstract class AdPlaybackAdapter : VideoAdPlayer.VideoAdPlayerCallback {
    open fun onQuartile(quartile: AdQuartile) {}

    open fun onAdPlaybackStarted() {}

    open fun onSourceItem(sourceItem: SourceItem) {}

    override fun onPlay(adMediaInfo: AdMediaInfo?) {}

    override fun onVolumeChanged(adMediaInfo: AdMediaInfo?, volume: Int) {}

    override fun onPause(adMediaInfo: AdMediaInfo?) {}

    override fun onAdProgress(adMediaInfo: AdMediaInfo?, progress: VideoProgressUpdate?) {}

    override fun onLoaded(adMediaInfo: AdMediaInfo?) {}

    override fun onResume(adMediaInfo: AdMediaInfo?) {}

    override fun onEnded(adMediaInfo: AdMediaInfo?) {}

    override fun onContentComplete() {}

    override fun onError(adMediaInfo: AdMediaInfo?) {}

    override fun onBuffering(adMediaInfo: AdMediaInfo?) {}
}
