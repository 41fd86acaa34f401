/*
 * Creates the offline track store rooted at the given directory.
 */
package com.bitmovin.player.offline.storage

import java.io.File

internal fun createStorage(storageDirectory: File) =
    OfflineStore(storageDirectory)
