package com.bitmovin.player.model.advertising

/**
 * A non-linear advertisement, shown over the content.
 */
interface OverlayAd : Ad
