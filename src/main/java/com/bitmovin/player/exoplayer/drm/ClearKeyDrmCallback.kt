package com.bitmovin.player.exoplayer.drm

import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import java.util.UUID

/**
 * A [MediaDrmCallback] implementation for Clear Key DRMs. Builds a request template from the configuration and
 * replaces its placeholder with data taken from each key request.
 *
 * @param clearKeyConfiguration The Clear Key configuration the request template is built from.
 */
internal class ClearKeyDrmCallback(clearKeyConfiguration: ClearKeyConfiguration) : MediaDrmCallback {

    /**
     * Serialized once per configuration; each key request only substitutes the placeholder instead
     * of rebuilding the request.
     */
    private val requestTemplate = buildClearKeyRequestAsString(clearKeyConfiguration, "{{BIT-PLACEHOLDER}}").toString()

    /**
     * Executes a key request for the given [uuid] and [request].
     *
     * @param uuid The UUID of the DRM scheme.
     * @param request The key request.
     * @return The response data for the key request.
     */
    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        val replacementString = buildPlaceholderReplacement(request)
        // Replaces every occurrence of the placeholder with data derived from this key request.
        val requestString = requestTemplate.replace("{{BIT-PLACEHOLDER}}", replacementString)
        // No network call is made; the filled template itself is returned as the key response,
        // encoded as UTF-8.
        return requestString.toByteArray()
    }

    /**
     * @throws UnsupportedOperationException Always, as provisioning is unsupported for Clear Key DRM.
     */
    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        throw UnsupportedOperationException()
    }
}
