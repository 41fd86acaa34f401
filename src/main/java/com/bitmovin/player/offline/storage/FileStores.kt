package com.bitmovin.player.offline.storage

import java.io.File
import java.io.IOException

/** Keeps one [OfflineState] in [file]; reads null when there is none. */
class StateFileStore(private val file: File) {
    fun read(): OfflineState? =
        if (file.exists()) OfflineState.values().firstOrNull { it.name == file.readText().trim() } else null

    @Throws(IOException::class)
    fun write(state: OfflineState) {
        file.parentFile?.mkdirs()
        file.writeText(state.name)
    }

    fun clear() {
        file.delete()
    }
}

/** Keeps one counter in [file]; reads 0 when there is none. */
class CounterFileStore(private val file: File) {
    fun read(): Int = if (file.exists()) file.readText().trim().toIntOrNull() ?: 0 else 0

    @Throws(IOException::class)
    fun write(value: Int) {
        file.parentFile?.mkdirs()
        file.writeText(value.toString())
    }

    fun clear() {
        file.delete()
    }
}
