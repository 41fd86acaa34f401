/*
 * Names an ad system; only its version may be null.
 */
package com.bitmovin.player.model.advertising

data class AdSystem(val name: String, val version: String?)
