package com.bitmovin.player.config

import kotlinx.android.parcel.Parcelize

/**
 * Cast receiver options, superseded by [RemoteControlConfiguration].
 */
@Parcelize
class CastConfiguration(
    /** URL of a style sheet the cast receiver applies. */
    var receiverStylesheetUrl: String? = null,
) : Configuration()
