package com.bitmovin.player.offline.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.LicenseValidatedEvent
import com.bitmovin.player.config.service.PlayerConfigService
import com.bitmovin.player.core.deficiency.EventDeficiencyService
import com.bitmovin.player.core.events.PlayerEventEmitter
import com.bitmovin.player.core.playback.LicenseService
import com.bitmovin.player.core.playback.LicenseStatus
import com.bitmovin.player.core.playback.LicenseValidator
import com.bitmovin.player.offline.OfflineContentManager
import com.bitmovin.player.offline.download.DownloadRegistry
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher

/**
 * Runs the downloads of all contents in the foreground. While it runs with a granted licence the
 * download registry is active and the managers' tasks may start; it stops itself once no task is running.
 * Apps may declare a subclass instead ([OfflineContentManager.setDownloadServiceClass]).
 */
open class BitmovinDownloadService : Service(), DownloadServiceHandler {
    private var licenseValidator: LicenseValidator? = null
    private val idleListener = object : DownloadManager.Listener {
        override fun onIdle(downloadManager: DownloadManager) {
            stopIfIdle()
        }
    }

    override fun onCreate() {
        super.onCreate()
        DownloadRegistry.downloadService = this
        DownloadRegistry.addListener(idleListener)
        // The check holds the service's stop from its creation: idle callbacks may come before the first start command.
        checkLicense()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start, the reload included, comes through startForegroundService.
        startForeground(NOTIFICATION_ID, createNotification())
        if (intent?.action == ACTION_RELOAD_CONFIGURATION) {
            val configuration = OfflineContentManager.getOfflineConfiguration()
            DownloadRegistry.updateRequirements(configuration.requirements, this)
        }
        DownloadRegistry.stopAll()
        return START_STICKY
    }

    /**
     * The downloads need a valid licence: the registry becomes active only once the licensing server
     * grants it, as for the player. A refusal goes to the waiting downloads' listeners.
     */
    private fun checkLicense() {
        val handler = Handler(Looper.getMainLooper())
        val emitter = PlayerEventEmitter(handler).apply { start() }
        val configuration = PlayerConfigService(this, emitter)
        emitter.addEventListener(LicenseValidatedEvent::class) {
            DownloadRegistry.setActive(true)
            DownloadRegistry.stopAll()
            stopIfIdle()
        }
        emitter.addEventListener(ErrorEvent::class) {
            DownloadRegistry.notifyError(code, message)
            stopIfIdle()
        }
        licenseValidator = LicenseValidator(emitter, configuration, EventDeficiencyService(emitter), LicenseService(configuration, handler), handler)
            .apply { start() }
    }

    override fun onRequirementsStateChanged(requirementsWatcher: RequirementsWatcher, notMetRequirements: Int) {
        stopIfIdle()
    }

    /**
     * Counters of finished work are reset only once no download is left, not while downloads are suspended.
     * The service stays while its licence check waits for the answer.
     */
    private fun stopIfIdle() {
        if (!DownloadRegistry.isIdle || licenseValidator?.licenseStatus == LicenseStatus.PENDING) return
        if (!DownloadRegistry.hasCurrentDownloads) DownloadRegistry.resetAll()
        stopSelf()
    }

    override fun onDestroy() {
        licenseValidator?.stop()
        DownloadRegistry.setActive(false)
        DownloadRegistry.stopAll()
        DownloadRegistry.removeListener(idleListener)
        DownloadRegistry.downloadService = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    protected open fun createNotification(): Notification {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloads")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_RELOAD_CONFIGURATION = "com.bitmovin.player.downloadService.action.RELOAD_CONFIGURATION"
        private const val CHANNEL_ID = "offline_downloads"
        private const val NOTIFICATION_ID = 0x0ff1

        /** Downloads need a network connection. */
        @JvmField
        val DEFAULT_REQUIREMENTS = Requirements(Requirements.NETWORK)
    }
}
