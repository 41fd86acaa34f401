/*
 * Forwards each VrApi property and call to the VrService it is given, and holds no state of its
 * own, so every read reflects the service's current values. Most properties map one-to-one onto
 * service properties. The gyroscope and touch flags are instead turned into enable or disable
 * calls, and a null renderer is dropped.
 */
package com.bitmovin.player.vr

import com.bitmovin.player.api.VrApi
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.core.vr.VrService
import com.bitmovin.player.vr.orientation.OrientationProvider

/**
 * Delegate implementation for [VrApi] interface acting as a proxy to [VrService].
 */
class VrApiDelegate(private val vrService: VrService) : VrApi {

    override var gyroscopicOrientationProvider: OrientationProvider?
        get() = vrService.gyroscopicOrientationProvider
        set(value) {
            vrService.gyroscopicOrientationProvider = value
        }

    override var touchOrientationProvider: OrientationProvider?
        get() = vrService.touchOrientationProvider
        set(value) {
            vrService.touchOrientationProvider = value
        }

    override var viewingDirection: ViewingDirection?
        get() = vrService.viewingDirection
        set(value) {
            vrService.viewingDirection = value
        }

    override var viewingDirectionChangeEventInterval: Double
        get() = vrService.viewingDirectionChangeEventInterval
        set(value) {
            vrService.viewingDirectionChangeEventInterval = value
        }

    override var viewingDirectionChangeThreshold: Double
        get() = vrService.viewingDirectionChangeThreshold
        set(value) {
            vrService.viewingDirectionChangeThreshold = value
        }

    override var isGyroscopeEnabled: Boolean
        get() = vrService.isGyroscopeEnabled
        set(value) {
            // Writing true or false always calls the matching service method, even if the state
            // already matches. Whether the flag then reads back as set depends on how VrService
            // handles enableGyroscope and disableGyroscope.
            if (value) {
                vrService.enableGyroscope()
            } else {
                vrService.disableGyroscope()
            }
        }

    override var isStereo: Boolean
        get() = vrService.isStereo
        set(value) {
            vrService.isStereo = value
        }

    override var isTouchControlEnabled: Boolean
        get() = vrService.isTouchControlEnabled
        set(value) {
            // This follows the same pattern as the gyroscope flag: for example, writing false
            // calls disableTouchControl, and the getter reports the service's own state.
            if (value) {
                vrService.enableTouchControl()
            } else {
                vrService.disableTouchControl()
            }
        }

    override fun moveViewingDirection(direction: Vector3) {
        vrService.moveViewingDirection(direction)
    }

    override fun setVrRenderer(renderer: VrRenderer?) {
        // A null renderer is ignored, so passing null leaves whatever renderer the service already
        // has in place.
        if (renderer != null) {
            vrService.setVrRenderer(renderer)
        }
    }
}
