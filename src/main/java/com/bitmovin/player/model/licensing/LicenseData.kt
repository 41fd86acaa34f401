package com.bitmovin.player.model.licensing

/**
 * What a granted licence carries.
 */
data class LicenseData(val analytics: AnalyticsLicenseData)
