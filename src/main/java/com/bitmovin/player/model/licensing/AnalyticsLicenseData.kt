package com.bitmovin.player.model.licensing

/**
 * The key the analytics collector reports under.
 */
data class AnalyticsLicenseData(val key: String?)
