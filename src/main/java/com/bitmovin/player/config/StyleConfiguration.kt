package com.bitmovin.player.config

import kotlinx.android.parcel.Parcelize

/**
 * Style options of the player's UI.
 */
@Parcelize
class StyleConfiguration : Configuration()
