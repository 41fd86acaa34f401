package com.bitmovin.player.config.track

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.json.AudioTrackAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Defines an audio track that can be added to a player.
 */
@JsonAdapter(AudioTrackAdapter::class)
open class AudioTrack : Track {

    /**
     * The language of the track.
     */
    @SerializedName("lang")
    val language: String?

    /**
     * Creates a new Audio track.
     * @param url the url from where to get the track.
     * @param label the label of the track.
     * @param id the unique identifier of the track.
     * @param isDefault is the track the default track when it is loaded.
     * @param language the language of the track.
     */
    @JvmOverloads
    constructor(
        url: String?,
        label: String? = null,
        id: String? = UUID.randomUUID().toString(),
        isDefault: Boolean = false,
        language: String? = null,
        roles: List<MediaTrackRole> = emptyList(),
    ) : super(url, TrackType.AUDIO, label, id, isDefault, roles) {
        // id defaults to a fresh random UUID per call, so tracks built with defaults get different
        // ids.
        this.language = language
    }

    /**
     * Reads the Track fields first and language last. This matches the order writeToParcel writes
     * them, so reordering either side corrupts unparcelling.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        language = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(language)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrack> = object : Parcelable.Creator<AudioTrack> {
            override fun createFromParcel(parcel: Parcel): AudioTrack {
                return AudioTrack(parcel)
            }

            override fun newArray(size: Int): Array<AudioTrack?> {
                return arrayOfNulls(size)
            }
        }
    }
}
