/*
 * Receives an ad load failure's item, error code, message and ad configuration.
 */
package com.bitmovin.player.ads.schedule

import com.bitmovin.player.model.advertising.AdConfiguration

internal interface AdLoaderListener {
    fun onAdLoadError(scheduledAdItem: ScheduledAdItem?, errorCode: Int, msg: String?, adConfiguration: AdConfiguration?)
}
