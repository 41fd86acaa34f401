package com.bitmovin.player.config.media

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.config.Configuration
import com.bitmovin.player.json.SourceConfigurationAdapter
import com.google.gson.annotations.JsonAdapter

/**
 * The source configuration holds the source items and the source settings of the player.
 */
@Suppress("DEPRECATION")
@Deprecated(message = "Use a SourceItem directly when loading a new source")
@JsonAdapter(SourceConfigurationAdapter::class)
open class SourceConfiguration : Configuration, Parcelable {
    /**
     * The playback type is set to [PlaybackType.SEQUENTIAL] by default.
     */
    var playbackType: PlaybackType = PlaybackType.SEQUENTIAL

    /**
     * Whether the playlist is repeated after the last item is played. The default value is `false`.
     */
    var isRepeatAll: Boolean = false
        get() = field
        set(repeatAll) {
            field = repeatAll
        }
    /**
     * Filled by the init block for the public constructor and replaced in the parcel constructor,
     * so it is never null. It keeps insertion order and allows duplicates.
     */
    private var sourceItems: MutableList<SourceItem>
    val firstSourceItem: SourceItem?
        get() = sourceItems.firstOrNull()
    internal val allSourceItems: List<SourceItem>
        get() = sourceItems

    /**
     * The default `startOffset` for all sources that do not explicitly set their own start
     * offset values. This can be used to configure on which position (in seconds) the sources
     * should start when no previous position has been consumed yet.
     */
    var startOffset = 0.0

    /**
     * Specify the reference point in time from which the default start offset should be measured.
     * See [TimelineReferencePoint] for details about allowed options.
     *
     * If set to [TimelineReferencePoint.START] a positive `startOffset` will specify the
     * start position from the beginning of the source, a negative `startOffset` will specify
     * the start position from the end of the source.
     *
     * If set to [TimelineReferencePoint.END] a positive `startOffset` will specify the start
     * position from the end of the source, a negative `startOffset` will specify the start
     * position from the beginning of the source.
     */
    var startOffsetTimelineReference: TimelineReferencePoint? = null

    @Deprecated("Use {@link SourceConfiguration#isRepeatAll()} instead.")
    fun getRepeatAll(): Boolean {
        return isRepeatAll
    }

    /**
     * Adds a new source item to the source configuration.
     *
     * @param sourceItem The source to add
     */
    fun addSourceItem(sourceItem: SourceItem) {
        sourceItems.add(sourceItem)
    }

    /**
     * Adds a new source item to the source configuration.
     *
     * @param url The absolute url to add
     */
    fun addSourceItem(url: String) {
        addSourceItem(SourceItem(url))
    }

    /**
     * Remove the provided source item from the source configuration.
     *
     * @param sourceItem The source item to remove.
     */
    fun removeSourceItem(sourceItem: SourceItem) {
        // Only the first equal item is removed; further duplicates stay in the list.
        if (sourceItems.contains(sourceItem)) {
            sourceItems.remove(sourceItem)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in the parcel constructor: playback type,
     * repeat flag as one byte, source items, then the start offset and its reference point.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(playbackType, flags)
        dest.writeByte((if (isRepeatAll) 1 else 0).toByte())
        dest.writeTypedList(sourceItems)
        dest.writeDouble(startOffset)
        dest.writeString(startOffsetTimelineReference?.name)
    }

    protected constructor(parcel: Parcel) {
        // If no PlaybackType is read, the default SEQUENTIAL is kept.
        parcel.readParcelable<PlaybackType>(PlaybackType::class.java.classLoader)?.let { playbackType = it }
        // One is written for true, but any nonzero byte reads as true.
        isRepeatAll = parcel.readByte() != 0.toByte()
        // Reading into a new empty list, so no items from the init block mix with the parcelled
        // ones.
        sourceItems = ArrayList()
        parcel.readTypedList(sourceItems, SourceItem.CREATOR)
        startOffset = parcel.readDouble()
        startOffsetTimelineReference = parcel.readString()?.let { TimelineReferencePoint.valueOf(it) }
    }

    /**
     * Create a new source configuration.
     */
    constructor()

    companion object {
        // Android looks up CREATOR as a static field, which @JvmField provides.
        @JvmField
        val CREATOR: Parcelable.Creator<SourceConfiguration> = object : Parcelable.Creator<SourceConfiguration> {
            override fun createFromParcel(parcel: Parcel): SourceConfiguration {
                return SourceConfiguration(parcel)
            }

            override fun newArray(size: Int): Array<SourceConfiguration?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Runs before the body of either secondary constructor, so both start with an empty list.
     */
    init {
        sourceItems = ArrayList()
    }
}
