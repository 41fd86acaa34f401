/*
 * Prepares and downloads one source item for offline use by wrapping it, its storage location and
 * its id in one OfflineContent. A license manager and a download controller share that content,
 * the listener, one download environment and the registry's scheduler. Each public method hands
 * off to one of them: download and storage work goes to the controller, DRM license work to the
 * license manager. The companion object keeps process-wide state in OfflineRegistry, namely the
 * offline configuration and the single download service class, and builds every instance with that
 * class.
 */
package com.bitmovin.player.offline

import android.content.Context
import android.content.Intent

import com.bitmovin.player.DrmLicenseKeyExpiredException
import com.bitmovin.player.DrmLicenseQueryException
import com.bitmovin.player.NoConnectionException
import com.bitmovin.player.UnsupportedDrmException
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.service.BitmovinDownloadService
import com.bitmovin.player.offline.service.DownloadEnvironment
import com.bitmovin.player.offline.service.OfflineDownloadController
import com.bitmovin.player.offline.service.OfflineLicenseManager
import com.bitmovin.player.util.DownloadIntentFactory
import com.bitmovin.player.config.media.SourceItem
import com.google.android.exoplayer2.util.Util
import java.io.IOException

/**
 * Entry point to the offline API. Every instance can manage download and preparation of a single source item.
 */
class OfflineContentManager private constructor(
    sourceItem: SourceItem,
    location: String,
    id: String,
    listener: OfflineContentManagerListener,
    context: Context,
    downloadService: Class<out BitmovinDownloadService>,
    flags: Int = 0
) {
    /**
     * Both managers below act on this one object, so they see the same source item, location and
     * id.
     */
    private val offlineContent = OfflineContent(sourceItem, location, id)
    private val downloadEnvironment: DownloadEnvironment = DownloadEnvironment(context)

    /**
     * Declared before the controller because the controller's lambda reads this field when it runs
     * and needs it already set.
     */
    private val offlineLicenseManager = OfflineLicenseManager(
        offlineContent,
        listener,
        context,
        downloadEnvironment,
        OfflineRegistry.scheduler
    )
    /**
     * The lambda gives the controller remaining license time without a direct reference to the
     * license manager; flags is 0 unless the deprecated factory passes a value.
     */
    private val offlineDownloadController = OfflineDownloadController(
        offlineContent,
        listener,
        context,
        downloadService,
        downloadEnvironment,
        { offlineLicenseManager.getRemainingOfflineLicenseDuration(it) },
        OfflineRegistry.scheduler,
        flags
    )

    @Throws(NoConnectionException::class)
    fun process(offlineContentOptions: OfflineContentOptions) {
        offlineDownloadController.process(offlineContentOptions)
    }

    fun suspend() {
        offlineDownloadController.suspend()
    }

    fun resume() {
        offlineDownloadController.resume()
    }

    fun deleteAll() {
        offlineDownloadController.deleteAll()
    }

    /**
     * Calls the no-argument form, unlike the one-argument form the controller reaches through its
     * lambda.
     */
    @Throws(IOException::class, UnsupportedDrmException::class, DrmLicenseQueryException::class)
    fun getRemainingOfflineLicenseDuration(): DrmLicenseInformation = offlineLicenseManager.getRemainingLicenseDuration()

    @Throws(NoConnectionException::class)
    fun downloadLicense() {
        // Passes false, while renewOfflineLicense passes true; the two methods differ only in this
        // flag.
        offlineLicenseManager.downloadLicense(false)
    }

    @Throws(NoConnectionException::class)
    fun renewOfflineLicense() {
        offlineLicenseManager.downloadLicense(true)
    }

    fun releaseLicense() {
        offlineLicenseManager.releaseLicense()
    }

    /**
     * May return null, and can throw an IOException or a DrmLicenseKeyExpiredException.
     */
    @Throws(IOException::class, DrmLicenseKeyExpiredException::class)
    fun getOfflineSourceItem(): OfflineSourceItem? = offlineDownloadController.getOfflineSourceItem()

    fun getOptions() {
        offlineDownloadController.getOptions()
    }

    fun getUsedStorage(): Long = offlineDownloadController.getUsedStorage()

    /**
     * Releases the license manager first and then the download controller.
     */
    fun release() {
        offlineLicenseManager.release()
        offlineDownloadController.release()
    }

    companion object {
        /**
         * Reads the process-wide value from OfflineRegistry, so every instance sees the same
         * configuration.
         */
        @JvmStatic
        fun getOfflineConfiguration(): OfflineConfiguration = OfflineRegistry.offlineConfiguration

        /**
         * Sets the offline configuration.
         */
        @Deprecated(
            "Additional parameter context required.",
            ReplaceWith("setOfflineConfiguration(context, offlineConfiguration)")
        )
        /**
         * Only stores the value; no reload intent is sent, so a running service is not told to
         * reload.
         */
        @JvmStatic
        fun setOfflineConfiguration(offlineConfiguration: OfflineConfiguration) {
            OfflineRegistry.offlineConfiguration = offlineConfiguration
        }

        /**
         * Sets the offline configuration. The new configuration is applied once the service reloads its configuration.
         */
        @JvmStatic
        fun setOfflineConfiguration(context: Context, offlineConfiguration: OfflineConfiguration) {
            // Stored before the intent is sent, so the registry already holds the new value when
            // the reload is requested.
            OfflineRegistry.offlineConfiguration = offlineConfiguration

            // Reload local service configuration by sending an intent
            val intent: Intent = DownloadIntentFactory.getInstance().createIntent(
                context,
                OfflineRegistry.getDownloadServiceClass()
            )
            intent.action = BitmovinDownloadService.ACTION_RELOAD_CONFIGURATION
            // Util.startForegroundService uses the foreground start on Android 8.0 and later and a
            // plain service start on earlier versions.
            Util.startForegroundService(context, intent)
        }

        @JvmStatic
        fun setDownloadServiceClass(downloadServiceClass: Class<out BitmovinDownloadService>) {
            // Only one custom service class may be set per process. If A is set, setting A again
            // passes, while setting B throws with A's simple name.
            val presentDownloadServiceClass = OfflineRegistry.getCustomDownloadServiceClass()
            if (presentDownloadServiceClass != null && presentDownloadServiceClass != downloadServiceClass) {
                throw IllegalArgumentException(
                    "Using different download services is not allowed. Already set to ${presentDownloadServiceClass.simpleName}"
                )
            }
            OfflineRegistry.setDownloadServiceClass(downloadServiceClass)
        }

        /**
         * The service class comes from the registry, so set it before creating managers.
         */
        @JvmStatic
        fun getOfflineContentManager(
            sourceItem: SourceItem,
            location: String,
            id: String,
            listener: OfflineContentManagerListener,
            context: Context
        ) = OfflineContentManager(
            sourceItem,
            location,
            id,
            listener,
            context,
            OfflineRegistry.getDownloadServiceClass()
        )

        /**
         * Flags parameter is not supported any more.
         * flags is still forwarded to the download controller; the other overload passes 0.
         */
        @Deprecated(
            "flags parameter is not supported any more.",
            ReplaceWith("getOfflineContentManager(sourceItem, location, id, listener, context)")
        )
        @JvmStatic
        fun getOfflineContentManager(
            sourceItem: SourceItem,
            location: String,
            id: String,
            listener: OfflineContentManagerListener,
            context: Context,
            flags: Int
        ) = OfflineContentManager(
            sourceItem,
            location,
            id,
            listener,
            context,
            OfflineRegistry.getDownloadServiceClass(),
            flags
        )
    }
}
