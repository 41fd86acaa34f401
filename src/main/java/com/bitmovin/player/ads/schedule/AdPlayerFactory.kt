/*
 * Assembles the two ad playback stacks over a VideoAdPlayer. createAdPlayerController builds one
 * AdEventSender and shares it between an AdPlaybackController and an AdPlaybackListener, links the
 * listener back to the controller, and registers it on the video player. createAdPlaybackHandler
 * registers an AdEventTracker as a callback and hands it to a new AdPlaybackHandler.
 */
package com.bitmovin.player.ads.schedule

import android.os.Handler
import com.bitmovin.player.VideoAdPlayer
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.media.PlaybackControl
import com.bitmovin.player.cast.timing.TimeService

internal fun createAdPlayerController(
    videoAdPlayer: VideoAdPlayer,
    eventEmitter: EventEmitter,
    timeService: TimeService,
    playbackService: PlaybackControl,
): AdPlayer {
    val adEventSender = AdEventSender(eventEmitter, timeService)
    val adPlaybackController =
        AdPlaybackController(eventEmitter, timeService, playbackService, adEventSender)
    val adPlaybackListener = AdPlaybackListener(adPlaybackController, videoAdPlayer, adEventSender)
    // The controller and the listener each need the other, so the listener is attached only after
    // both exist.
    adPlaybackController.listener = adPlaybackListener
    videoAdPlayer.addCallback(adPlaybackListener)
    return adPlaybackController
}

internal fun createAdPlaybackHandler(
    videoAdPlayer: VideoAdPlayer,
    eventEmitter: EventEmitter,
    timeService: TimeService,
    playbackService: PlaybackControl,
    mainHandler: Handler,
): AdPlaybackHandler {
    val adEventTracker = AdEventTracker(videoAdPlayer, eventEmitter, timeService)
    videoAdPlayer.addCallback(adEventTracker)
    return AdPlaybackHandler(
        videoAdPlayer = videoAdPlayer,
        mainHandler = mainHandler,
        timeService = timeService,
        playbackControl = playbackService,
        adEventTracker = adEventTracker,
    )
}
