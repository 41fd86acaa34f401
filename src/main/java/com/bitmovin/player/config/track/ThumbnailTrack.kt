package com.bitmovin.player.config.track

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.json.ThumbnailTrackAdapter
import com.google.gson.annotations.JsonAdapter
import java.util.UUID

/**
 * Defines a thumbnail track that can be added to a player.
 */
@JsonAdapter(ThumbnailTrackAdapter::class)
open class ThumbnailTrack : Track {

    /**
     * Creates a new thumbnail track.
     * @param url the url from where to get the track.
     */
    constructor(url: String) : super(
        url,
        TrackType.THUMBNAIL,
    )

    /**
     * Creates a new thumbnail track.
     * @param url the url from where to get the track.
     * @param label the label of the track.
     * @param id the id of the track.
     * @param isDefault is the track the default track when it is loaded.
     */
    @Deprecated(message = "Use ThumbnailTrack(String) instead", replaceWith = ReplaceWith("ThumbnailTrack(url)"))
    constructor(
        url: String?,
        label: String? = null,
        id: String? = UUID.randomUUID().toString(),
        isDefault: Boolean = false,
    ) : super(
        url,
        TrackType.THUMBNAIL,
        label,
        id,
        isDefault,
    )

    /**
     * ThumbnailTrack has no fields of its own. It uses the Track parcel layout unchanged, which is
     * why writeToParcel is not overridden.
     */
    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThumbnailTrack> = object : Parcelable.Creator<ThumbnailTrack> {
            override fun createFromParcel(parcel: Parcel): ThumbnailTrack {
                // Returns a ThumbnailTrack so the concrete type is kept after unparcelling; Track
                // itself is abstract.
                return ThumbnailTrack(parcel)
            }

            override fun newArray(size: Int): Array<ThumbnailTrack?> {
                return arrayOfNulls(size)
            }
        }
    }
}
