/*
 * Wraps an array of event names, overriding equality and hashing because a data class would
 * otherwise compare the array by reference.
 */
package com.bitmovin.player.cast.data

data class EventForwardingData(
    val eventForwarding: Array<String>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (javaClass != other?.javaClass) {
            return false
        }

        other as EventForwardingData

        // Two instances holding the same strings in the same order are equal and share a hash.
        if (!eventForwarding.contentEquals(other.eventForwarding)) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return eventForwarding.contentHashCode()
    }
}
