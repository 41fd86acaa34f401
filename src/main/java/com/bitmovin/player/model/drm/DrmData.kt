package com.bitmovin.player.model.drm

/**
 * DRM data of a given type.
 *
 * @param data The raw data.
 * @param type Data type. At the moment the only supported type is `PSSH_BOX`.
 */
data class DrmData(val data: ByteArray, val type: Type) {

    enum class Type {
        PSSH_BOX
    }

    /**
     * The generated data-class equals would compare the ByteArray by reference, so this compares
     * its contents and the type.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DrmData

        if (!data.contentEquals(other.data)) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the array contents to stay consistent with equals.
        var result = data.contentHashCode()
        result = 31 * result + type.hashCode()
        return result
    }
}
