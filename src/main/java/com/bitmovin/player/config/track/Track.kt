package com.bitmovin.player.config.track

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * Defines a track that can be added to a player.
 */
abstract class Track : Parcelable {

    /**
     * The url from where to load the track.
     */
    val url: String?

    /**
     * The label of the track.
     */
    val label: String?

    /**
     * The type of the track.
     */
    val type: TrackType?

    /**
     * The track id.
     */
    val id: String?

    /**
     * If the track is the default track to be loaded.
     */
    val isDefault: Boolean

    /**
     * The roles of the track.
     */
    val roles: List<MediaTrackRole>

    /**
     * Creates a new track.
     */
    constructor(
        url: String?,
        type: TrackType?,
        label: String? = null,
        id: String? = UUID.randomUUID().toString(),
        isDefault: Boolean = false,
        roles: List<MediaTrackRole> = emptyList(),
    ) {
        // id is stored as given, so an explicit null stays null. Only an omitted id gets a random
        // UUID.
        this.url = url
        this.type = type
        this.id = id
        this.label = label
        this.isDefault = isDefault
        this.roles = roles
    }

    /**
     * Field order here must equal writeToParcel's. Subclasses read and write their own fields
     * after these.
     */
    protected constructor(parcel: Parcel) {
        url = parcel.readString()
        // TrackType's class loader is passed so its Parcelable creator can be resolved.
        type = parcel.readParcelable(TrackType::class.java.classLoader)
        label = parcel.readString()
        id = parcel.readString()
        isDefault = parcel.readByte() != 0.toByte()
        val roleList = ArrayList<MediaTrackRole>()
        // Roles are read into a fresh list and copied with toList, so the property holds a
        // read-only List.
        parcel.readTypedList(roleList, MediaTrackRole.CREATOR)
        roles = roleList.toList()
    }

    @Deprecated(message = "Use isDefault instead.", replaceWith = ReplaceWith("isDefault"))
    val default: Boolean
        get() = isDefault

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeParcelable(type, flags)
        parcel.writeString(label)
        parcel.writeString(id)
        parcel.writeByte(if (isDefault) 1 else 0)
        // roles is never null, so this always writes a count, 0 for an empty list, followed by
        // each role.
        parcel.writeTypedList(roles)
    }
}
