package com.bitmovin.player.datasource

/** Takes the settings of a bandwidth estimate: its start value (bit/s) and its sliding-window weight. */
interface BandwidthEstimator {
    fun setInitialBitrate(initialBitrate: Long)
    fun setWeightLimit(weightLimit: Int)
}
