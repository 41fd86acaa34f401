package com.bitmovin.player.json

import com.google.gson.JsonObject

/** Reads a required int member; a missing key throws. */
internal fun JsonObject.readInt(key: String): Int = get(key).asInt

internal fun JsonObject.addInt(key: String, value: Int) = addProperty(key, value)
