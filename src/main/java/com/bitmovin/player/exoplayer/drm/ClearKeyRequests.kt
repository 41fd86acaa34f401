package com.bitmovin.player.exoplayer.drm

import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.google.android.exoplayer2.drm.ExoMediaDrm
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger("com.bitmovin.player.exoplayer.drm")

/**
 * The ClearKey licence (a JSON Web Key set) of the configuration's keys. An entry without a key id
 * gets [placeholder] as its id.
 */
internal fun buildClearKeyRequestAsString(configuration: ClearKeyConfiguration, placeholder: String): Any =
    JSONObject()
        .put("keys", JSONArray(configuration.entries.map {
            JSONObject().put("kty", "oct").put("k", it.key).put("kid", it.kid ?: placeholder)
        }))
        .put("type", "temporary")

/** The first key id the key request asks for, or "" when it names none. */
internal fun buildPlaceholderReplacement(request: ExoMediaDrm.KeyRequest): String =
    JSONObject(String(request.data)).optJSONArray("kids")?.optString(0) ?: ""
