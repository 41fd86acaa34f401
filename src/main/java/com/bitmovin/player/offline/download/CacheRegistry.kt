/*
 * Keeps one SimpleCache without eviction per folder, keyed by absolute path and shared by every
 * caller.
 */
package com.bitmovin.player.offline.download

import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

internal object CacheRegistry {
    private val cacheByFolder = HashMap<File, SimpleCache>()

    @Synchronized fun getCache(folder: File): SimpleCache {
        // A folder stays locked while a SimpleCache holds it, so an unlocked folder gets a new
        // cache that replaces any stored entry.
        if (!SimpleCache.isCacheFolderLocked(folder)) {
            val folderAbsolute = folder.absoluteFile
            val cache = SimpleCache(folder, NoOpCacheEvictor())
            cacheByFolder[folderAbsolute] = cache
        }

        return cacheByFolder[folder.absoluteFile]!!
    }
}
