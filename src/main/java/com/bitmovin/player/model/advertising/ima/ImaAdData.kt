/*
 * Adds two nullable IMA values, deal id and trafficking parameters, to VAST ad data.
 */
package com.bitmovin.player.model.advertising.ima

import com.bitmovin.player.model.advertising.VastAdData

interface ImaAdData : VastAdData {
    val dealId: String?
    val traffickingParameters: String?
}
