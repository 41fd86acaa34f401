package com.bitmovin.player.config

import kotlinx.android.parcel.Parcelize

/**
 * Remote control (cast) options; sent as JSON to the cast receiver.
 */
@Parcelize
class RemoteControlConfiguration(
    /** URL of a style sheet the cast receiver applies. */
    var receiverStylesheetUrl: String? = null,
    /** Whether casting is offered. Default is true. */
    var isCastEnabled: Boolean = true,
) : Configuration()
