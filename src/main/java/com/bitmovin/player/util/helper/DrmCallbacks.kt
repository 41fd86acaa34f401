package com.bitmovin.player.util.helper

import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.config.network.NetworkConfiguration
import com.bitmovin.player.datasource.DefaultHttpDataSourceFactory
import com.bitmovin.player.datasource.ListenerHttpDataSourceFactory
import com.bitmovin.player.datasource.MetricsHttpDataSource
import com.bitmovin.player.datasource.NetworkHttpDataSourceFactory
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback

/**
 * Builds the licence request callbacks of the DRM configurations.
 */
internal object DrmCallbacks {
    /**
     * Widevine licence requests go to the configuration's licence URL with its headers, through the
     * player's HTTP chain typed [HttpRequestType.DRM_LICENSE_WIDEVINE]: preprocessed by the network
     * configuration and reported to [metricsListener].
     */
    fun createCallback(
        configuration: WidevineConfiguration,
        userAgent: String,
        metricsListener: MetricsHttpDataSource.MetricsListener?,
        networkConfiguration: NetworkConfiguration?,
    ): HttpMediaDrmCallback {
        val type = HttpRequestType.DRM_LICENSE_WIDEVINE
        val network = NetworkHttpDataSourceFactory(type, DefaultHttpDataSourceFactory(userAgent, null), networkConfiguration)
        return HttpMediaDrmCallback(configuration.licenseUrl, ListenerHttpDataSourceFactory(type, network, metricsListener)).apply {
            configuration.httpHeaders?.forEach { (name, value) -> setKeyRequestProperty(name, value) }
        }
    }
}
