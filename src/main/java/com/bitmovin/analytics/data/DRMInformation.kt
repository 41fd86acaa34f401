/*
 * Holds a DRM load time and an optional DRM type name.
 */
package com.bitmovin.analytics.data

internal data class DRMInformation(val loadTime: Long, val type: String?)
