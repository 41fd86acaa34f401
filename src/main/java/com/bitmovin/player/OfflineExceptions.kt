package com.bitmovin.player

/** The stored offline DRM licence has expired. */
class DrmLicenseKeyExpiredException(message: String? = null) : Exception(message)

/** The remaining time of an offline DRM licence could not be queried. */
class DrmLicenseQueryException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/** The operation needs a network connection and none is available. */
class NoConnectionException(message: String? = null) : Exception(message)

/** The DRM system of the source is not supported on this device. */
class UnsupportedDrmException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
