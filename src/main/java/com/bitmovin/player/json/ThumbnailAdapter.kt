/*
 * Converts Thumbnail objects to and from Gson JSON objects, using the same keys in both
 * directions: start, end, url, text, x, y, w and h. The JSON key names w, h and url map to width,
 * height and uri on the model.
 */
package com.bitmovin.player.json

import android.net.Uri

import com.bitmovin.player.config.Thumbnail
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class ThumbnailAdapter :
    JsonSerializer<Thumbnail>,
    JsonDeserializer<Thumbnail> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Thumbnail {
        // This throws if the element is not a JSON object. An absent key makes the lookup return
        // null, so the following accessor fails.
        val element = json.asJsonObject

        return Thumbnail(
            start = element["start"].asDouble,
            end = element["end"].asDouble,
            x = element.readInt(key = "x"),
            y = element.readInt(key = "y"),
            width = element.readInt(key = "w"),
            height = element.readInt(key = "h"),
            uri = Uri.parse(element["url"].asString),
            text = element["text"].asString
        )
    }

    override fun serialize(
        src: Thumbnail,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonObject {
        return JsonObject().apply {
            addProperty("start", src.start)
            addProperty("end", src.end)
            // The Uri is written as its string form and rebuilt with Uri.parse when deserialized.
            addProperty("url", src.uri.toString())
            addProperty("text", src.text)
            addInt("x", src.x)
            addInt("y", src.y)
            addInt("w", src.width)
            addInt("h", src.height)
        }
    }
}
