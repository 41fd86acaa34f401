/*
 * Value holder implementing AdConfiguration with an optional content-replacement duration.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.model.advertising.AdConfiguration

internal data class DefaultAdConfiguration(
    override val replaceContentDuration: Double?
) : AdConfiguration
