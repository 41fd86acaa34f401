/*
 * Stores an offline licence key set ID as the raw bytes of one file; writing null deletes the
 * file.
 */
package com.bitmovin.player.offline.file

import java.io.File

/**
 * The offline DRM keySetId of a content, kept in [file].
 */
class FileOfflineSource(private val file: File) {
    /**
     * An empty file reads as null, the same as a missing one.
     */
    var keySetId: ByteArray?
        get() = if (file.exists()) file.readBytes().takeIf { it.isNotEmpty() } else null
        set(value) {
            if (value == null) {
                file.delete()
            } else {
                file.parentFile?.mkdirs()
                file.writeBytes(value)
            }
        }

    fun clearKeySetId() {
        keySetId = null
    }
}
