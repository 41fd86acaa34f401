package com.bitmovin.player.config

import android.os.Parcel
import android.os.Parcelable

/**
 * Base of every configuration; the payload of ConfigurationUpdatedEvent. Subclasses write and
 * read their own fields, this base writes none.
 */
abstract class Configuration : Parcelable {
    constructor()

    @Suppress("UNUSED_PARAMETER")
    protected constructor(parcel: Parcel)

    override fun describeContents(): Int = 0
}
