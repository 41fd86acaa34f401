/*
 * Holds an advertiser's name and id, either of which may be null.
 */
package com.bitmovin.player.model.advertising

data class Advertiser(val name: String?, val id: String?)
