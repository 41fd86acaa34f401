/*
 * Exposes a top-level helper that wraps a File in a FileOfflineSource.
 */
@file:JvmName("FileFactory")

package com.bitmovin.player.offline.file

import java.io.File

fun fromFile(file: File): FileOfflineSource {
    return FileOfflineSource(file)
}
