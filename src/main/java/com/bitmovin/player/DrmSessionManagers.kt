package com.bitmovin.player

import android.os.Looper
import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.bitmovin.player.config.drm.DRMConfiguration
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DummyExoMediaDrm
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import java.util.UUID

/** Hands out the device's MediaDrm for a DRM configuration; a scheme the device lacks is reported (4000). */
internal class DrmMediaProvider(
    private val deficiencyService: DeficiencyService,
    private val drmConfiguration: DRMConfiguration,
) : ExoMediaDrm.Provider {
    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm = try {
        FrameworkMediaDrm.newInstance(uuid)
    } catch (e: UnsupportedDrmException) {
        deficiencyService.report(4000, arrayOf("Unsupported DRM scheme ${drmConfiguration.uuid}"))
        DummyExoMediaDrm()
    }
}

/**
 * Keeps the DRM session managers of the configurations that ask for kept-alive sessions. Two
 * configurations with the same system, licence URL, headers and keys find the same manager.
 */
internal class DrmSessionManagerCache {
    private val managers = mutableMapOf<List<Any?>, DrmSessionManager>()

    private fun DRMConfiguration.key(): List<Any?> = listOf(
        javaClass, uuid, licenseUrl, httpHeaders, isLicenseRenewable,
        (this as? ClearKeyConfiguration)?.entries?.map { it.key to it.kid },
    )

    @Synchronized
    operator fun get(drmConfiguration: DRMConfiguration): DrmSessionManager? = managers[drmConfiguration.key()]

    @Synchronized
    fun put(drmConfiguration: DRMConfiguration, drmSessionManager: DrmSessionManager) {
        managers[drmConfiguration.key()] = drmSessionManager
    }
}

/**
 * A DRM session manager that stays prepared when the player releases it, and holds a reference to
 * each session it opened, so a later source with the same configuration reuses sessions and keys.
 */
internal class KeepAliveDrmSessionManager(
    private val drmSessionManager: DefaultDrmSessionManager,
) : DrmSessionManager by drmSessionManager {
    private var prepared = false
    private val keptSessions = mutableSetOf<DrmSession>()

    @Synchronized
    override fun prepare() {
        if (!prepared) drmSessionManager.prepare()
        prepared = true
    }

    override fun release() {
        // Kept prepared for the next source.
    }

    @Synchronized
    override fun acquireSession(
        playbackLooper: Looper,
        eventDispatcher: DrmSessionEventListener.EventDispatcher?,
        format: Format,
    ): DrmSession? = drmSessionManager.acquireSession(playbackLooper, eventDispatcher, format)?.also {
        if (keptSessions.add(it)) it.acquire(null)
    }
}
