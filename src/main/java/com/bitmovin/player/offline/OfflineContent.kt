package com.bitmovin.player.offline

import com.bitmovin.player.config.media.SourceItem

/**
 * One source item stored offline under [location], identified by [id].
 */
class OfflineContent(val sourceItem: SourceItem, val location: String, val id: String) {
    val contentID: String get() = id
}
