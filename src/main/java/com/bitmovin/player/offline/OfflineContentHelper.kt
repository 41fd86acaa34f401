package com.bitmovin.player.offline

import com.bitmovin.player.offline.file.FileOfflineSource
import java.io.File

/**
 * The folder layout of one content: everything lives in `location/id/`.
 */
internal object OfflineContentHelper {
    fun getFolder(content: OfflineContent): String = File(content.location, content.id).path

    fun getContentId(content: OfflineContent): String = content.id

    fun getCacheFolder(content: OfflineContent) = File(getFolder(content), "cache")

    fun getActionFile(content: OfflineContent) = File(getFolder(content), "actions")

    /** The file holding the persisted suspended/resumable state. */
    fun getDownloadStateFile(content: OfflineContent) = File(getFolder(content), "state")

    /** The file holding the count of completed tasks. */
    fun getCompletedTaskCountFile(content: OfflineContent) = File(getFolder(content), "completed_count")

    /** The file holding the weight of completed tasks. */
    fun getCompletedTaskWeightFile(content: OfflineContent) = File(getFolder(content), "completed_weight")

    fun getStorageFolder(content: OfflineContent) = File(getFolder(content), "tracks")

    /** The file holding the offline DRM keySetId. */
    fun getKeySetIdFile(content: OfflineContent) = File(getFolder(content), "content")

    /** The thumbnail WebVTT file. */
    fun getThumbnailFile(content: OfflineContent) = File(getFolder(content), "thumbnails.vtt")
}
