package com.bitmovin.player.core.ads

import com.bitmovin.player.config.track.SubtitleTrackController

/**
 * The controller every subtitle track starts with.
 */
internal class DefaultSubtitleTrackController : SubtitleTrackController
