package com.bitmovin.player.model.advertising.ima

import com.bitmovin.player.model.advertising.AdTagConfiguration

/**
 * IMA implementation of `AdTagConfiguration`.
 */
interface ImaAdTagConfiguration : AdTagConfiguration
