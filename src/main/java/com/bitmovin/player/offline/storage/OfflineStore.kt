package com.bitmovin.player.offline.storage

import java.io.File
import java.io.IOException

/**
 * The track states of one content, one "identifier<TAB>state" line each, in the file "tracks" of [directory].
 */
class OfflineStore(directory: File) {
    val file = File(directory, "tracks")

    /**
     * Each stored identifier is read by the first deserializer that accepts it; unknown ones give null entries.
     */
    @Throws(IOException::class)
    fun load(vararg deserializers: (String) -> TrackIdentifier<*>?): Array<TrackState?> {
        if (!file.exists()) return emptyArray()
        return file.readLines().filter { it.isNotBlank() }.map { line ->
            val (id, state) = line.split('\t').let { it[0] to it.getOrNull(1)?.toIntOrNull() }
            val identifier = deserializers.asSequence().mapNotNull { it(id) }.firstOrNull()
            if (identifier == null || state == null) null else TrackState(identifier, state)
        }.toTypedArray()
    }

    @Throws(IOException::class)
    fun save(trackStates: List<TrackState>) {
        file.parentFile?.mkdirs()
        file.writeText(trackStates.joinToString("") { "${it.trackIdentifier?.id}\t${it.state}\n" })
    }
}
