package com.bitmovin.player.config.adaptation

/**
 * Hook to take part in the choice of the video quality.
 */
interface VideoAdaptation
