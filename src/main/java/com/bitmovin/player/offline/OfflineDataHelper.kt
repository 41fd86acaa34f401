package com.bitmovin.player.offline

/**
 * The data attached to each download request of a content: its id and the download flags.
 */
internal object OfflineDataHelper {
    fun buildRequestData(content: OfflineContent, flags: Int): ByteArray =
        "${OfflineContentHelper.getContentId(content)}:$flags".toByteArray()
}
