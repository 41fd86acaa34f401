package com.bitmovin.player.config.advertising

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.config.Configuration
import com.bitmovin.player.json.AdvertisingScheduleAdapter
import com.google.gson.annotations.JsonAdapter

class AdvertisingConfiguration : Configuration {
    /**
     * A list of containers used to display companion ads.
     */
    @Transient
    val companionAdContainers: List<CompanionAdContainer>?
    /**
     * A list of AdItems defining the ad scheduling
     */
    @JsonAdapter(AdvertisingScheduleAdapter::class)
    val schedule: Array<AdItem>

    /**
     * Define a callback that can take ownership of the AdsManager for custom purposes.
     */
    var adsManagerAvailableCallback: AdsManagerAvailableCallback? = null

    constructor(companionAdContainers: List<CompanionAdContainer>?, vararg adItems: AdItem) {
        this.companionAdContainers = companionAdContainers
        // Builds a new array, so later changes to the caller's array leave the schedule unchanged.
        schedule = adItems.toList().toTypedArray()
    }

    constructor(vararg adItems: AdItem) : this(null, *adItems)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedArray(schedule, flags)
        // Written even when null so that reading stays aligned
        dest.writeParcelable(adsManagerAvailableCallback as? Parcelable, flags)
    }

    /**
     * Reads in the order writeToParcel writes: schedule first, then the callback. Companion
     * containers hold views and are never parcelled, so they come back null.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        // A null array becomes empty, so schedule is never null.
        schedule = parcel.createTypedArray(AdItem.CREATOR) ?: arrayOf()
        companionAdContainers = null
        // A callback that isn't Parcelable was written as null and reads back as null.
        adsManagerAvailableCallback = parcel.readParcelable<Parcelable>(
            AdsManagerAvailableCallback::class.java.classLoader) as AdsManagerAvailableCallback?
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdvertisingConfiguration> = object : Parcelable.Creator<AdvertisingConfiguration> {
            override fun createFromParcel(source: Parcel): AdvertisingConfiguration = AdvertisingConfiguration(source)
            override fun newArray(size: Int): Array<AdvertisingConfiguration?> = arrayOfNulls(size)
        }
    }
}
