/*
 * Serializes and deserializes audio, subtitle and thumbnail tracks as flat JSON objects, sharing
 * the common track members through toJsonObject and the small readers below. Deserializing passes
 * the values to each track's constructor in argument order: absent or null strings become null,
 * absent flags become false and absent roles become an empty list. Thumbnail tracks carry only a
 * url, which deserializing requires.
 */
package com.bitmovin.player.json

import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.MediaTrackRole
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.ThumbnailTrack
import com.bitmovin.player.config.track.Track
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/*
 * The tracks have no no-argument constructor, and a subtitle track's controller must stay out of
 * the JSON, so they are written field by field and rebuilt through their constructors.
 */

private val roleListType = object : TypeToken<List<MediaTrackRole>>() {}.type

/**
 * Common members of every track; addProperty writes a null value as JSON null, which string reads
 * back as null.
 */
private fun Track.toJsonObject(context: JsonSerializationContext) = JsonObject().apply {
    addProperty("url", url)
    addProperty("label", label)
    addProperty("id", id)
    addProperty("default", isDefault)
    // Roles go through the context with an explicit list type so that the element type survives;
    // an empty list is left out.
    if (roles.isNotEmpty()) add("roles", context.serialize(roles, roleListType))
}

private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

/**
 * Both absent and null give false, matching a track written without the flag.
 */
private fun JsonObject.flag(key: String): Boolean = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

/**
 * Missing roles give an empty list, so the result is never null.
 */
private fun JsonObject.roles(context: JsonDeserializationContext): List<MediaTrackRole> =
    get("roles")?.let { context.deserialize<List<MediaTrackRole>>(it, roleListType) } ?: emptyList()

internal class AudioTrackAdapter : JsonSerializer<AudioTrack>, JsonDeserializer<AudioTrack> {
    override fun serialize(src: AudioTrack, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        src.toJsonObject(context).apply { addProperty("lang", src.language) }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AudioTrack =
        json.asJsonObject.run {
            // The argument order is url, label, id, default, lang, roles. JSON keys are matched by
            // name, so the order of members in the input does not matter.
            AudioTrack(string("url"), string("label"), string("id"), flag("default"), string("lang"), roles(context))
        }
}

internal class SubtitleTrackAdapter : JsonSerializer<SubtitleTrack>, JsonDeserializer<SubtitleTrack> {
    override fun serialize(src: SubtitleTrack, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        src.toJsonObject(context).apply {
            addProperty("mimeType", src.mimeType)
            addProperty("lang", src.language)
            addProperty("forced", src.isForced)
        }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SubtitleTrack =
        json.asJsonObject.run {
            // Subtitle tracks add mimeType after url and forced after lang; the controller is
            // neither written nor passed in.
            SubtitleTrack(
                string("url"), string("mimeType"), string("label"), string("id"), flag("default"),
                string("lang"), flag("forced"), roles(context),
            )
        }
}

internal class ThumbnailTrackAdapter : JsonSerializer<ThumbnailTrack>, JsonDeserializer<ThumbnailTrack> {
    override fun serialize(src: ThumbnailTrack, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply { addProperty("url", src.url) }

    /**
     * A missing or null url throws, so this adapter never builds a thumbnail track without one.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ThumbnailTrack =
        ThumbnailTrack(json.asJsonObject.string("url") ?: throw IllegalArgumentException("A thumbnail track needs a url"))
}
