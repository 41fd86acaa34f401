package com.bitmovin.player.config

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.config.advertising.AdvertisingConfiguration
import com.bitmovin.player.config.buffer.BufferConfiguration
import com.bitmovin.player.config.live.LiveConfiguration
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.network.NetworkConfiguration
import com.bitmovin.player.json.JsonConverter
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmStatic
import kotlin.jvm.Transient

/**
 * Root configuration of the player.
 */
open class PlayerConfiguration : Configuration {
    /**
     * Set only by a constructor and read-only afterwards. Null when no player key was given.
     */
    val key: String?

    @SerializedName("style")
    var styleConfiguration: StyleConfiguration? = StyleConfiguration()

    @SerializedName("playback")
    var playbackConfiguration: PlaybackConfiguration? = PlaybackConfiguration()

    /**
     * DRM config for playback of protected content.
     */
    @SerializedName("licensing")
    var licensingConfiguration: LicensingConfiguration? = LicensingConfiguration()

    /**
     * Define video sources.
     */
    @SerializedName("source")
    var sourceConfiguration: SourceConfiguration? = SourceConfiguration()

    @SerializedName("advertising")
    var advertisingConfiguration: AdvertisingConfiguration? = AdvertisingConfiguration()

    /**
     * Define cast receiver.
     */
    @Deprecated(
        "Use remoteControlConfiguration instead",
        ReplaceWith("remoteControlConfiguration"),
    )
    @SerializedName("cast")
    var castConfiguration: CastConfiguration? = CastConfiguration()

    @SerializedName("remotecontrol")
    open var remoteControlConfiguration: RemoteControlConfiguration? = RemoteControlConfiguration()

    @SerializedName("adaptation")
    var adaptationConfiguration: AdaptationConfiguration? = AdaptationConfiguration()

    /**
     * Marked as a JVM transient field, which Gson skips by default. It is also never written to
     * the parcel.
     */
    @SerializedName("network")
    @Transient
    open var networkConfiguration: NetworkConfiguration? = NetworkConfiguration()

    @SerializedName("live")
    var liveConfiguration: LiveConfiguration? = LiveConfiguration()

    @SerializedName("tweaks")
    var tweaksConfiguration: TweaksConfiguration? = TweaksConfiguration()

    @SerializedName("buffer")
    var bufferConfiguration: BufferConfiguration? = BufferConfiguration()

    /**
     * Convenience constructor to create a PlayerConfig for the ease of use.
     *
     * @param key Your player key
     */
    @JvmOverloads
    constructor(key: String? = null) {
        // @JvmOverloads gives Java callers a no-argument constructor, where key stays null.
        this.key = key
    }

    @Suppress("DEPRECATION")
    private constructor(parcel: Parcel) : super(parcel) {
        // Reads must follow exactly the order of writeToParcel, because a Parcel is read
        // sequentially. A field added in one place must be added at the same position in the
        // other.
        key = parcel.readString()
        styleConfiguration = parcel.readParcelable<StyleConfiguration>(StyleConfiguration::class.java.classLoader)
        playbackConfiguration = parcel.readParcelable<PlaybackConfiguration>(PlaybackConfiguration::class.java.classLoader)
        licensingConfiguration = parcel.readParcelable<LicensingConfiguration>(LicensingConfiguration::class.java.classLoader)
        sourceConfiguration = parcel.readParcelable<SourceConfiguration>(SourceConfiguration::class.java.classLoader)
        advertisingConfiguration = parcel.readParcelable<AdvertisingConfiguration>(AdvertisingConfiguration::class.java.classLoader)
        castConfiguration = parcel.readParcelable<CastConfiguration>(CastConfiguration::class.java.classLoader)
        remoteControlConfiguration = parcel.readParcelable<RemoteControlConfiguration>(RemoteControlConfiguration::class.java.classLoader)
        adaptationConfiguration = parcel.readParcelable<AdaptationConfiguration>(AdaptationConfiguration::class.java.classLoader)
        // This takes no slot in the stream, so the next read is liveConfiguration, matching the
        // write order.
        networkConfiguration = NetworkConfiguration() // Not written to the parcel, so a fresh instance is used

        liveConfiguration = parcel.readParcelable<LiveConfiguration>(LiveConfiguration::class.java.classLoader)
        tweaksConfiguration = parcel.readParcelable<TweaksConfiguration>(TweaksConfiguration::class.java.classLoader)
        bufferConfiguration = parcel.readParcelable<BufferConfiguration>(BufferConfiguration::class.java.classLoader)
    }

    /**
     * @return the first source item
     */
    val sourceItem: SourceItem?
        get() = if (sourceConfiguration != null)sourceConfiguration?.firstSourceItem else null

    /**
     * Set a video source to be played back by the player.
     *
     *  In case you want to add more than one source, use [.sourceConfiguration] instead.
     *
     * @param url String of the source url.
     */
    fun setSourceItem(url: String) {
        // This replaces the whole source configuration, so any previously added items are dropped.
        sourceConfiguration = SourceConfiguration()
        sourceConfiguration!!.addSourceItem(url)
    }

    /**
     * Set a video source to be played back by the player.
     *
     *  In case you want to add more than one source, use [.sourceConfiguration] instead.
     *
     * @param sourceItem Define all parameters related to the video you want to play.
     */
    fun setSourceItem(sourceItem: SourceItem) {
        // As with the URL overload, the previous source configuration is discarded.
        sourceConfiguration = SourceConfiguration()
        sourceConfiguration!!.addSourceItem(sourceItem)
    }

    /**
     * Keep this order in step with the parcel constructor. networkConfiguration is intentionally
     * not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeParcelable(styleConfiguration, flags)
        dest.writeParcelable(playbackConfiguration, flags)
        dest.writeParcelable(licensingConfiguration, flags)
        dest.writeParcelable(sourceConfiguration, flags)
        dest.writeParcelable(advertisingConfiguration, flags)

        // The deprecated field is still written. Removing it would shift every later field and
        // break the reads.
        @Suppress("DEPRECATION")
        dest.writeParcelable(castConfiguration, flags)
        dest.writeParcelable(remoteControlConfiguration, flags)
        dest.writeParcelable(adaptationConfiguration, flags)
        dest.writeParcelable(liveConfiguration, flags)
        dest.writeParcelable(tweaksConfiguration, flags)
        dest.writeParcelable(bufferConfiguration, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlayerConfiguration> = object : Parcelable.Creator<PlayerConfiguration> {
            override fun createFromParcel(parcel: Parcel): PlayerConfiguration {
                // Delegates to the private constructor, which restores fields in write order.
                return PlayerConfiguration(parcel)
            }

            override fun newArray(size: Int): Array<PlayerConfiguration?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Transforms the provided JSON string into a player configuration.
         *
         * @param json the JSON string containing the player configuration
         * @return the transformed JSON as player configuration
         */
        @JvmStatic
        fun fromJSON(json: String): PlayerConfiguration {
            // When Gson uses the no-argument constructor, fields absent from the JSON keep their
            // default instances.
            return JsonConverter.getInstance().fromJson(
                json,
                PlayerConfiguration::class.java,
            )
        }
    }
}
