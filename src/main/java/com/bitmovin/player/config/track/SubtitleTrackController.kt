package com.bitmovin.player.config.track

/**
 * Controls one subtitle track.
 */
interface SubtitleTrackController
