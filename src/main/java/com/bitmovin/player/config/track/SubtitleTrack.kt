package com.bitmovin.player.config.track

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.core.ads.DefaultSubtitleTrackController
import com.bitmovin.player.json.SubtitleTrackAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Defines a Subtitle track that can be added to a player.
 */
@JsonAdapter(SubtitleTrackAdapter::class)
open class SubtitleTrack : Track {

    /**
     * The controller of the Subtitle track.
     */
    val controller: SubtitleTrackController = DefaultSubtitleTrackController()

    /**
     * The mime type of the subtitle track.
     */
    val mimeType: String?

    /**
     * The language of the Subtitle track.
     */
    @SerializedName("lang")
    val language: String?

    /**
     * Whether the subtitle track is forced.
     */
    val isForced: Boolean

    /**
     * Creates a new Subtitle track.
     * @param url the url from where to get the subtitle track.
     * @param mimeType the mimeType of the subtitle track.
     * @param label the label of the subtitle track.
     * @param id the id of the subtitle track.
     * @param isDefault if the subtitle track should be the default subtitle selected.
     * @param language the language of the subtitle track.
     * @param isForced whether the subtitle track is forced.
     */
    constructor(
        url: String?,
        mimeType: String?,
        label: String?,
        id: String? = UUID.randomUUID().toString(),
        isDefault: Boolean,
        language: String?,
        isForced: Boolean,
    ) : this(url, mimeType, label, id, isDefault, language, isForced, emptyList())

    /**
     * Creates a new Subtitle track.
     * @param url the url from where to get the subtitle track.
     * @param mimeType the mimeType of the subtitle track.
     * @param label the label of the subtitle track.
     * @param id the id of the subtitle track.
     * @param isDefault if the subtitle track should be the default subtitle selected.
     * @param language the language of the subtitle track.
     * @param isForced whether the subtitle track is forced.
     * @param roles the roles of the subtitle track.
     */
    constructor(
        url: String?,
        mimeType: String? = null,
        label: String? = null,
        id: String? = UUID.randomUUID().toString(),
        isDefault: Boolean = false,
        language: String? = null,
        isForced: Boolean = false,
        roles: List<MediaTrackRole> = emptyList(),
    ) : super(url, TrackType.TEXT, label, id, isDefault, roles) {
        // Every public constructor ends here. Overloads without a roles parameter pass an empty
        // list.
        this.language = language
        this.mimeType = mimeType
        this.isForced = isForced
    }

    /**
     * Creates a new Subtitle track.
     * @param url the url from where to get the subtitle track.
     */
    constructor(url: String?) : this(
        url,
        null,
        null,
        UUID.randomUUID().toString(),
        false,
        null,
        false,
    )

    /**
     * Creates a new Subtitle track.
     * @param url the url from where to get the subtitle track.
     * @param label the label of the subtitle track.
     * @param id the id of the subtitle track.
     * @param isDefault if the subtitle track should be the default subtitle selected.
     * @param language the language of the subtitle track.
     */
    constructor(url: String?, label: String?, id: String?, isDefault: Boolean, language: String?) : this(
        url,
        null,
        label,
        id,
        isDefault,
        language,
        false,
    )

    /**
     * Creates a new Subtitle track.
     * @param url the url from where to get the subtitle track.
     * @param mimeType the mimeType of the subtitle track.
     * @param label the label of the subtitle track.
     * @param id the id of the subtitle track.
     * @param isDefault if the subtitle track should be the default subtitle selected.
     * @param language the language of the subtitle track.
     */
    constructor(
        url: String?,
        mimeType: String?,
        label: String?,
        id: String?,
        isDefault: Boolean,
        language: String?,
    ) : this(
        url,
        mimeType,
        label,
        id,
        isDefault,
        language,
        false,
    )

    /**
     * Read order must mirror writeToParcel: the Track fields, then language, mimeType and
     * isForced. controller is not parcelled, so an unparcelled track gets its own new
     * DefaultSubtitleTrackController.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        language = parcel.readString()
        mimeType = parcel.readString()
        // Any non-zero byte reads as true. writeToParcel only ever writes 1 or 0.
        isForced = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(language)
        parcel.writeString(mimeType)
        // The Boolean travels as one byte, 1 for true and 0 for false, to match the read side.
        parcel.writeByte(if (isForced) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubtitleTrack> = object : Parcelable.Creator<SubtitleTrack> {
            // Builds a SubtitleTrack rather than a plain Track, so the subtitle fields and
            // subclass survive a parcel round trip.
            override fun createFromParcel(parcel: Parcel): SubtitleTrack {
                return SubtitleTrack(parcel)
            }

            override fun newArray(size: Int): Array<SubtitleTrack?> {
                return arrayOfNulls(size)
            }
        }
    }
}
