package com.bitmovin.player.config

import android.os.Parcel
import android.os.Parcelable
import com.google.android.exoplayer2.upstream.cache.Cache

class TweaksConfiguration() : Configuration() {

    /**
     * The minimum interval the player's [TimeChanged][PlayerEvent.TimeChanged] event is triggered.
     * The given value is in seconds.
     *
     * Default: 0.2 (seconds) == 5 times per second
     */
    var timeChangedInterval: Double = DEFAULT_TIME_CHANGED_EVENT_INTERVAL

    /**
     * The cache instance to be used by ExoPlayer.
     */
    @Transient
    var exoPlayerCache: Cache? = null

    /**
     * The minimum interval in seconds where the DASH local manifest is updated.
     *
     * Default: null
     */
    var localDynamicDashWindowUpdateInterval: Double? = null

    /**
     * The weight limit in milliseconds used for the bandwidth estimate.
     *
     * Default: 2000
     */
    var bandwidthEstimateWeightLimit: Int = DEFAULT_BANDWIDTH_ESTIMATE_WEIGHT_LIMIT

    /** Enables the normalization of language properties.
     *
     * Default: true
     */
    var languagePropertyNormalization: Boolean = true

    /**
     * Only timeChangedInterval crosses the parcel. All other fields come back at their defaults,
     * and exoPlayerCache is also skipped by Gson because it is transient.
     */
    constructor(parcel: Parcel) : this() {
        timeChangedInterval = parcel.readDouble()
    }

    /**
     * Must write the same fields, in the same order, that the parcel constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(timeChangedInterval)
    }

    override fun describeContents(): Int = 0

    companion object {
        @Suppress("UNUSED")
        @JvmField
        val CREATOR: Parcelable.Creator<TweaksConfiguration> = object : Parcelable.Creator<TweaksConfiguration> {
            override fun createFromParcel(parcel: Parcel): TweaksConfiguration = TweaksConfiguration(parcel)
            override fun newArray(size: Int): Array<TweaksConfiguration?> = arrayOfNulls(size)
        }

        @Suppress("UNUSED")
        const val DEFAULT_TIME_CHANGED_EVENT_INTERVAL = 0.2

        /**
         * In milliseconds, the same unit as bandwidthEstimateWeightLimit.
         */
        const val DEFAULT_BANDWIDTH_ESTIMATE_WEIGHT_LIMIT = 2000
    }
}
