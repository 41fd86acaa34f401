/*
 * Holds a universal ad id as a pair of nullable registry and value strings.
 */
package com.bitmovin.player.model.advertising

data class UniversalAdId(val idRegistry: String?, val value: String?)
