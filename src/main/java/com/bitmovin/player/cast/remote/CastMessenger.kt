/*
 * Connects the player to a cast receiver in both directions. Outgoing commands and the receiver
 * configuration are wrapped in a RemoteControlMessage with a numeric type, turned into JSON, and
 * sent on the main handler through the current cast session. Incoming receiver messages are parsed
 * into a CastCallback and, depending on their type, become player events on the shared
 * eventEmitter. Listener registration is passed straight to that same emitter. start must run
 * before messages can arrive, and stop undoes its two steps in the reverse order.
 */
package com.bitmovin.player.cast.remote

import android.os.Handler

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.cast.data.RemoteControlCustomData
import com.bitmovin.player.cast.data.RemoteControlMessage
import com.bitmovin.player.cast.data.RemoteControlMethodCallMessageData
import com.bitmovin.player.cast.data.callback.CastCallback
import com.bitmovin.player.cast.data.callback.CastCallbackRegistry
import com.bitmovin.player.cast.data.callback.CastEventCallback
import com.bitmovin.player.cast.data.callback.CastMethodCallback
import com.bitmovin.player.config.RemoteControlConfiguration
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.cast.CastChannel
import com.bitmovin.player.config.service.ConfigurationSource
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.events.InternalEventListener
import com.bitmovin.player.events.EventSubscriber
import com.bitmovin.player.json.JsonConverter
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent
import com.bitmovin.player.util.cast.isConnected
import com.bitmovin.player.util.threading.HandlerUtils.runOnHandler
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import com.google.gson.JsonSyntaxException

import kotlin.reflect.KClass

internal class CastMessenger(
    private val castContext: CastContext,
    private val mainHandler: Handler,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigurationSource
) : PlayerComponent(), CastChannel, EventSubscriber {
    /**
     * The emitter is started before the receive callback is registered, so a message that arrives
     * right after registration reaches an emitter that is already running.
     */
    override fun start() {
        super.start()
        eventEmitter.start()
        // Register to get messages from the receiver application
        BitmovinCastManager.getInstance().addMessageReceivedCallback(messageReceivedCallback)
    }

    override fun release() {
        // When remote control is off, nothing is sent at all.
        if (!configService.isRemoteControlEnabled) {
            return
        }

        val castConfig = configService.configuration.castConfiguration
        // If only a cast configuration turned remote control on, a default
        // RemoteControlConfiguration is built here, so a type 2 message is still sent.
        val remoteConfig =
            configService.configuration.remoteControlConfiguration
                ?: RemoteControlConfiguration()
        // The remote control configuration's own stylesheet wins, and the cast configuration's
        // value is used only when it is null. When a remote control configuration was set, this
        // write changes that stored object.
        remoteConfig.receiverStylesheetUrl = remoteConfig.receiverStylesheetUrl ?: castConfig?.receiverStylesheetUrl
        val customData =
            RemoteControlCustomData("customReceiverConfig", remoteConfig)
        // Message type 2 carries the receiver configuration
        val message = RemoteControlMessage(
            2,
            customData
        )
        val jsonMessage = JsonConverter.getInstance().toJson(message)
        sendJsonMessage(jsonMessage)
    }

    // The receiver itself follows time shift commands.
    override fun isTimeShiftAvailable() = true

    private fun emitPlayerStateEvent(playerState: PlayerState) {
        eventEmitter.dispatchEvent(PlayerStateEvent(playerState))
    }

    override fun stop() {
        // Dispose player message listener
        BitmovinCastManager.getInstance().removeMessageReceivedCallback(messageReceivedCallback)
        // The callback is removed before the emitter stops, which is the reverse of start.
        eventEmitter.stop()
        super.stop()
    }

    /**
     * The command name may be null. The vararg array is handed to the message data as it is.
     */
    override fun sendCommand(command: String?, vararg arguments: Any) {
        val customData =
            RemoteControlMethodCallMessageData(command, arguments)
        // Message type 1 carries a method call
        val message = RemoteControlMessage(
            1,
            customData
        )
        val jsonMessage = JsonConverter.getInstance().toJson(message)
        sendJsonMessage(jsonMessage)
    }

    /**
     * Serialization happens on the calling thread, and only the session lookup and the send are
     * posted to mainHandler. If no session is connected or the namespace is null, the message is
     * dropped without being queued or retried.
     */
    private fun sendJsonMessage(message: String) {
        runOnHandler(mainHandler, object : Runnable {
            override fun run() {
                val session = castContext.sessionManager.currentCastSession
                if (!isConnected(session)) {
                    return
                }
                val castManager = BitmovinCastManager.getInstance()
                val messageNamespace = castManager.messageNamespace
                if (messageNamespace != null) {
                    session.sendMessage(
                        messageNamespace,
                        message
                    )
                }
            }
        })
    }

    /**
     * This single instance is kept in a field so that stop removes exactly the callback that start
     * registered.
     */
    private val messageReceivedCallback: Cast.MessageReceivedCallback =
        object: Cast.MessageReceivedCallback {
            override fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String) {
                val callback = try {
                    JsonConverter.getInstance().fromJson(message, CastCallback::class.java)
                } catch (e: JsonSyntaxException) {
                    CastMessengerLogger.logger().debug("unexpected custom cast messageReceivedCallback")
                    return
                }

                // Type 0 is a player state, type 1 is an event the receiver forwards, and type 2
                // is the result of a method call. Any other value is logged and dropped.
                when (callback.type) {
                    0 -> {
                        // Get the true type of the state data
                        callback.payload?.let { emitPlayerStateEvent(it as PlayerState) }
                    }
                    1 -> {
                        // Get the true type of the event callback
                        val eventCallback = callback.payload as CastEventCallback<*>
                        // The event data is dispatched exactly as it was parsed, with no check on
                        // its class.
                        eventEmitter.dispatchEvent(eventCallback.data)
                    }
                    2 -> {
                        // Get the true type of the method callback
                        val methodCallback = callback.payload as CastMethodCallback<*>
                        // Get the method call information from the method callback
                        val methodCall = methodCallback.methodCall
                        // Retrieve the event type of the method callback
                        val methodInformation = CastCallbackRegistry.methodTypes[methodCall.name]
                        val event = try {
                            // Uses reflection to find the constructor of eventClass that takes one
                            // parameter of returnType, then builds the event from the callback
                            // data. A missing constructor or data of the wrong type ends in the
                            // catch and no event is sent.
                            val eventConstructor = methodInformation!!.eventClass.getConstructor(methodInformation.returnType)
                            eventConstructor.newInstance(methodCallback.data) as BitmovinPlayerEvent
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return
                        }

                        eventEmitter.dispatchEvent(event)
                    }
                    else -> {
                        CastMessengerLogger.logger().debug(
                            "Could not detect messageReceivedCallback type: " + callback.type)
                    }
                }
            }
        }

    /**
     * All four listener methods delegate to eventEmitter, so listeners receive the events
     * dispatched in onMessageReceived.
     */
    override fun <E : BitmovinPlayerEvent> addEventListener(eventClass: Class<E>, eventListener: InternalEventListener<E>) =
            eventEmitter.addEventListener(eventClass, eventListener)

    override fun <E : BitmovinPlayerEvent> addEventListener(eventClass: KClass<E>, action: (event: E) -> Unit) =
            eventEmitter.addEventListener(eventClass, action)

    override fun <E : BitmovinPlayerEvent> removeEventListener(eventClass: Class<E>, eventListener: InternalEventListener<E>) =
            eventEmitter.removeEventListener(eventClass, eventListener)

    override fun <E : BitmovinPlayerEvent> removeEventListener(eventClass: KClass<E>, action: (event: E) -> Unit) =
            eventEmitter.removeEventListener(eventClass, action)
}
