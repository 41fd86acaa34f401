/*
 * Identifies a creative by its id, ad id and universal ad id.
 */
package com.bitmovin.player.model.advertising

data class Creative(val id: String?, val adId: String?, val universalAdId: UniversalAdId?)
