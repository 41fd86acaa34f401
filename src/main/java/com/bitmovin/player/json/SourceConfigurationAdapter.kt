/*
 * Converts a source configuration to and from JSON, handing each source item to the context with
 * the SourceItem type so that the item adapter handles it. Reading needs only items; each optional
 * member is applied only when present.
 */
package com.bitmovin.player.json

import com.bitmovin.player.config.media.PlaybackType
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * `{"items": [source items], "playbackType", "repeatAll", "startOffset", "startOffsetTimelineReference"}`.
 * When read, an object without "items" is taken as a single source item.
 */
@Suppress("DEPRECATION")
internal class SourceConfigurationAdapter : JsonSerializer<SourceConfiguration>, JsonDeserializer<SourceConfiguration> {
    override fun serialize(src: SourceConfiguration, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply {
            // Items are written in the order of allSourceItems, and reading adds them back in that
            // same order.
            add("items", JsonArray().apply { src.allSourceItems.forEach { add(context.serialize(it, SourceItem::class.java)) } })
            add("playbackType", context.serialize(src.playbackType))
            addProperty("repeatAll", src.isRepeatAll)
            addProperty("startOffset", src.startOffset)
            // Left out when null; the other members are always written.
            src.startOffsetTimelineReference?.let { add("startOffsetTimelineReference", context.serialize(it)) }
        }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SourceConfiguration {
        val jsonObject = json.asJsonObject
        val configuration = SourceConfiguration()
        // Without items, the whole object is read as one source item and playbackType, repeatAll
        // and the offsets are not read, so the configuration keeps its defaults.
        val items = jsonObject.get("items") ?: return configuration.apply {
            addSourceItem(context.deserialize<SourceItem>(jsonObject, SourceItem::class.java))
        }
        items.asJsonArray.forEach { configuration.addSourceItem(context.deserialize<SourceItem>(it, SourceItem::class.java)) }
        // Each optional member overrides the default only when it is present.
        jsonObject.get("playbackType")?.let { configuration.playbackType = context.deserialize(it, PlaybackType::class.java) }
        jsonObject.get("repeatAll")?.let { configuration.isRepeatAll = it.asBoolean }
        jsonObject.get("startOffset")?.let { configuration.startOffset = it.asDouble }
        jsonObject.get("startOffsetTimelineReference")?.let {
            configuration.startOffsetTimelineReference = context.deserialize(it, TimelineReferencePoint::class.java)
        }
        return configuration
    }
}
