package com.bitmovin.player.util

import com.bitmovin.player.config.drm.ClearKeyConfigurationEntry
import org.json.JSONObject

object ClearKeyUtil {
    /** The JSON Web Key of a ClearKey entry; an entry without a key id gets [placeholder] as its id. */
    @JvmStatic
    fun toJsonObject(entry: ClearKeyConfigurationEntry, placeholder: String): JSONObject =
        JSONObject().put("kty", "oct").put("k", entry.key).put("kid", entry.kid ?: placeholder)
}
