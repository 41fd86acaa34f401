/*
 * Keeps the current PlayerConfiguration in memory and answers ConfigurationSource queries from it,
 * falling back to nested settings, defaults or fixed values. Both setters change the stored
 * configuration first and then report it through ConfigUtils.notifyConfigChange on the shared
 * emitter. The device name is built once from a device type, detected through the context's
 * package manager and UI mode service, plus AndroidVersion.current().
 */
package com.bitmovin.player.config.service

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.vr.VRContentType
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.util.AndroidVersion

internal open class PlayerConfigService constructor(
        private val context: Context,
        private val eventEmitter: EventEmitter
) : PlayerComponent(), ConfigurationSource {
    /**
     * A default configuration answers all queries until setConfiguration replaces it.
     */
    private var playerConfiguration = PlayerConfiguration()

    // Built once when the service is created
    private val deviceName = getDeviceType() + ":" + AndroidVersion.current()

    override fun getConfiguration(): PlayerConfiguration = playerConfiguration

    override fun setConfiguration(value: PlayerConfiguration) {
        playerConfiguration = value
        // The notification always carries the newly stored configuration.
        ConfigUtils.notifyConfigChange(configuration, eventEmitter)
    }

    open fun getDeviceType(): String {
        val packageManager = context.packageManager
        // The system feature check runs first, so such a device reports that type even if its UI
        // mode is television.
        if (packageManager.hasSystemFeature("amazon.hardware.fire_tv")) {
            return "firetv"
        }
        // If the UI mode service is missing, the mode counts as undefined. That case, and any mode
        // other than watch, television or car, gives "generic".
        val manager: UiModeManager? = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        when (manager?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED) {
            Configuration.UI_MODE_TYPE_WATCH -> return "watch"
            Configuration.UI_MODE_TYPE_TELEVISION -> return "tv"
            Configuration.UI_MODE_TYPE_CAR -> return "car"
        }
        return "generic"
    }

    override fun getLabel(): String {
        return context.applicationContext.packageName
    }

    /**
     * Only a source whose VR content type is NONE can use tunneled playback. If sourceItem or
     * vrConfiguration is null, the comparison fails and the result is false.
     */
    override fun isTunneledPlaybackEnabled(): Boolean = when {
        configuration.sourceItem?.vrConfiguration?.vrContentType == VRContentType.NONE -> {
            configuration.playbackConfiguration?.isTunneledPlaybackEnabled ?: false
        } else -> {
            false
        }
    }
    override fun getInitialBitrate(): Int = 40000
    override fun getPlaybackRate(): Double = 30.0
    /**
     * The configured key wins. Otherwise ConfigUtils builds a default from the context.
     */
    override fun getSourceTag() = configuration.key ?: ConfigUtils.defaultKey(context)
    override fun getMinTimeShiftBufferDepth(): Double = configuration.liveConfiguration?.minTimeShiftBufferDepth ?: -40.0
    override fun getDeviceName(): String = deviceName

    override fun getVolume(): Double = 10.0

    override fun getSourceId(): String = "https://licensing.example/licensing"

    /**
     * Remote control is on while a remote control or (legacy) cast configuration is set.
     */
    override fun isRemoteControlEnabled(): Boolean =
        configuration.remoteControlConfiguration != null || configuration.castConfiguration != null

    override fun getSourceConfiguration(): SourceConfiguration? {
        return configuration.sourceConfiguration
    }

    override fun setSourceConfiguration(value: SourceConfiguration?) {
        // This mutates the current configuration in place instead of replacing it, then sends the
        // same notification as setConfiguration.
        configuration.sourceConfiguration = value
        ConfigUtils.notifyConfigChange(configuration, eventEmitter)
    }

    override fun getVideoCodecPriority(): Array<String> {
        // The first source item's priority is used before the playback configuration's. A non-null
        // empty array still wins over later fallbacks.
        return getSourceConfiguration()?.firstSourceItem?.videoCodecPriority
            ?: configuration.playbackConfiguration?.videoCodecPriority
            ?: emptyArray()
    }

    override fun getAudioCodecPriority(): Array<String> {
        // Unlike the video lookup, this reads configuration.sourceItem instead of the source
        // configuration's first item.
        return configuration.sourceItem?.audioCodecPriority
            ?: configuration.playbackConfiguration?.audioCodecPriority
            ?: emptyArray()
    }
}
