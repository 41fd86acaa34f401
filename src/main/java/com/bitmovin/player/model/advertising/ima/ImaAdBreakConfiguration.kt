package com.bitmovin.player.model.advertising.ima

import com.bitmovin.player.model.advertising.AdBreakConfiguration

/**
 * Configuration of an ad break.
 * IMA implementation of `AdBreakConfiguration`.
 */
interface ImaAdBreakConfiguration : AdBreakConfiguration, ImaAdTagConfiguration
