package com.bitmovin.player.cast.data

import com.bitmovin.player.config.RemoteControlConfiguration

/**
 * A message to the receiver: type 1 carries a method call, type 2 the receiver configuration.
 */
internal data class RemoteControlMessage(val type: Int, val data: Any)

internal data class RemoteControlCustomData(val name: String, val value: RemoteControlConfiguration)

internal class RemoteControlMethodCallMessageData(val name: String?, val args: Array<out Any>)
