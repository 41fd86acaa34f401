/*
 * Forwards every VR property and call to one of two delegates, chosen again on each access. While
 * isCasting returns true that is a NoOpVrApi; otherwise it is a VrApiDelegate over the local
 * player's VR service. Values written while casting go to the no-op object and nothing copies them
 * to the local delegate.
 */
package com.bitmovin.player

import com.bitmovin.player.api.VrApi
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.vr.NoOpVrApi
import com.bitmovin.player.vr.VrApiDelegate
import com.bitmovin.player.vr.VrRenderer

/**
 * VR control of the player: the local player's VR service, or nothing while casting (a receiver
 * renders no VR).
 */
internal class VrApiImpl(
    localPlayer: LocalPlayer,
    time: () -> Double,
    volume: () -> Double,
    private val isCasting: () -> Boolean,
) : VrApi {
    /**
     * Built once at construction, so it wraps the vrService the local player had at that time.
     */
    private val local = VrApiDelegate(localPlayer.vrService)
    private val noOp = NoOpVrApi()
    /**
     * A getter, not a stored value, so the delegate switches on the first access after casting
     * starts or stops.
     */
    private val api get() = if (isCasting()) noOp else local

    override var gyroscopicOrientationProvider
        get() = api.gyroscopicOrientationProvider
        set(value) { api.gyroscopicOrientationProvider = value }
    override var touchOrientationProvider
        get() = api.touchOrientationProvider
        set(value) { api.touchOrientationProvider = value }
    override var viewingDirection
        get() = api.viewingDirection
        set(value) { api.viewingDirection = value }
    override var viewingDirectionChangeEventInterval
        get() = api.viewingDirectionChangeEventInterval
        set(value) { api.viewingDirectionChangeEventInterval = value }
    override var viewingDirectionChangeThreshold
        get() = api.viewingDirectionChangeThreshold
        set(value) { api.viewingDirectionChangeThreshold = value }
    override var isGyroscopeEnabled
        get() = api.isGyroscopeEnabled
        set(value) { api.isGyroscopeEnabled = value }
    override var isStereo
        get() = api.isStereo
        set(value) { api.isStereo = value }
    override var isTouchControlEnabled
        get() = api.isTouchControlEnabled
        set(value) { api.isTouchControlEnabled = value }

    override fun moveViewingDirection(direction: Vector3) = api.moveViewingDirection(direction)

    override fun setVrRenderer(renderer: VrRenderer?) = api.setVrRenderer(renderer)
}
