package com.bitmovin.player.cast.data.callback

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.cast.PlayerState
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * A message from the receiver: type 0 carries a [PlayerState], 1 a [CastEventCallback] and 2 a
 * [CastMethodCallback]. The payload is read as the type that [type] and the registered names give.
 */
@JsonAdapter(CastCallback.Deserializer::class)
internal class CastCallback(val type: Int, val payload: Any?) {

    internal class Deserializer : JsonDeserializer<CastCallback> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CastCallback {
            val message = json.asJsonObject
            val type = message.get("type")?.asInt ?: -1
            val payload = message.get("payload")?.takeUnless { it.isJsonNull } ?: return CastCallback(type, null)
            return CastCallback(type, when (type) {
                0 -> context.deserialize<PlayerState>(payload, PlayerState::class.java)
                1 -> {
                    val name = payload.asJsonObject.get("name")?.asString
                    val eventClass = CastCallbackRegistry.eventTypes[name] ?: throw JsonSyntaxException("Unknown event $name")
                    CastEventCallback(name!!, context.deserialize<BitmovinPlayerEvent>(payload.asJsonObject.get("data"), eventClass))
                }
                2 -> {
                    val methodCall = context.deserialize<MethodCall>(payload.asJsonObject.get("methodCall"), MethodCall::class.java)
                    val method = CastCallbackRegistry.methodTypes[methodCall.name]
                        ?: throw JsonSyntaxException("Unknown method ${methodCall.name}")
                    CastMethodCallback(methodCall, context.deserialize<Any?>(payload.asJsonObject.get("data"), method.returnType))
                }
                else -> null
            })
        }
    }
}

/** An event the receiver forwards, named as the receiver names it. */
internal class CastEventCallback<T : BitmovinPlayerEvent>(val name: String, val data: T)

/** The result of a method the sender called on the receiver. */
internal class CastMethodCallback<T>(val methodCall: MethodCall, val data: T)

internal class MethodCall(val name: String)
