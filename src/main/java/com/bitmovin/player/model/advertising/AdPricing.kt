package com.bitmovin.player.model.advertising

/**
 * The price of an item.
 */
data class AdPricing(val value: Double?, val model: String?, val currency: String?)
