package com.bitmovin.player.core

/**
 * Takes the player component if it is running, otherwise returns null.
 */
internal inline fun <T : Component> T.takeIfRunning(): T? {
    // isRunning is read once, at call time; a later state change doesn't affect the returned
    // value.
    return takeIf { isRunning }
}

@JvmName("takeComponentIfRunning")
internal inline fun <T : Component> takeIfRunning(component: T): T? = component.takeIfRunning()
