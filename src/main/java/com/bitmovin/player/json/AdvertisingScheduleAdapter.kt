/*
 * Writes and reads the ad schedule with Gson, passing each ad item to the context, so the item's
 * own adapter or reflection decides its shape. Serializing always produces an array, in schedule
 * order.
 */
package com.bitmovin.player.json

import com.bitmovin.player.config.advertising.AdItem
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * The ad schedule as a JSON array of ad items; a single item object counts as a one-item schedule.
 */
internal class AdvertisingScheduleAdapter : JsonSerializer<Array<AdItem>>, JsonDeserializer<Array<AdItem>> {
    override fun serialize(src: Array<AdItem>, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonArray().apply { src.forEach { add(context.serialize(it)) } }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Array<AdItem> {
        // A non-array element, such as a single ad item object, becomes a list of one, so both
        // forms give an array.
        val items = if (json.isJsonArray) json.asJsonArray.toList() else listOf(json)
        return items.map { context.deserialize<AdItem>(it, AdItem::class.java) }.toTypedArray()
    }
}
