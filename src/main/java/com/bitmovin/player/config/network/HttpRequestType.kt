package com.bitmovin.player.config.network

/**
 * A collection of relevant requests types for HTTP requests. [UNKNOWN] is used when none of the other types
 * matches.
 */
enum class HttpRequestType(private val type: String) {
    /**
     * Used by the DRM when requesting a license.
     */
    DRM_LICENSE_WIDEVINE("drm/license/widevine"),

    /**
     * Used for images that contain the thumbnails.
     */
    MEDIA_THUMBNAILS("media/thumbnails"),

    /**
     * Used for DASH manifests (xml files).
     */
    MANIFEST_DASH("manifest/dash"),

    /**
     * Used to request the HLS master manifests (m3u8 files).
     */
    MANIFEST_HLS_MASTER("manifest/hls/master"),

    /**
     * Used to request the HLS variant manifests (m3u8 files).
     */
    MANIFEST_HLS_VARIANT("manifest/hls/variant"),

    /**
     * Used for the Smooth Streaming manifests.
     */
    MANIFEST_SMOOTH("manifest/smooth"),

    /**
     * Used for media resources that only contain audio.
     */
    MEDIA_AUDIO("media/audio"),

    /**
     * Used for subtitle resources.
     */
    MEDIA_SUBTITLES("media/subtitles"),

    /**
     * Used for video resources with or without audio.
     */
    MEDIA_VIDEO("media/video"),

    /**
     * Used for progressive download segments.
     */
    MEDIA_PROGRESSIVE("media/progressive"),

    /**
     * Used for HLS key retrieving.
     */
    KEY_HLS_AES("key/hls/aes"),

    /**
     * Used when none of the other request types matches.
     */
    UNKNOWN("unknown");

    /**
     * Returns the path-like type string, not the constant name. For example,
     * MANIFEST_HLS_MASTER.toString() gives "manifest/hls/master" and UNKNOWN gives "unknown". Code
     * that needs the constant name must use `name`, and changing a string here changes what every
     * caller of toString sees.
     */
    override fun toString(): String {
        return type
    }
}
