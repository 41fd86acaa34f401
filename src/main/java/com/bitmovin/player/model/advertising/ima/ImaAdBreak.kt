/*
 * Internal ad break type that also carries the IMA tag configuration.
 */
package com.bitmovin.player.model.advertising.ima

import com.bitmovin.player.model.advertising.AdBreak

internal interface ImaAdBreak : AdBreak, ImaAdBreakConfiguration {
    val currentFallbackIndex: Int?
}
