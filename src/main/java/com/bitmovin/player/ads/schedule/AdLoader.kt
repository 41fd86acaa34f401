package com.bitmovin.player.ads.schedule

/**
 * Loads the ad of a [ScheduledAdItem] from the source at its waterfalling index; failures go to the
 * listener.
 */
internal interface AdLoader {
    fun load(scheduledAdItem: ScheduledAdItem?)

    fun setListener(adLoaderListener: AdLoaderListener?)

    fun release()
}
