/*
 * Takes each ad item to schedule; release ends the scheduling.
 */
package com.bitmovin.player.ads.schedule

internal interface AdScheduling {
    fun schedule(adItem: ScheduledAdItem)

    fun release()
}
