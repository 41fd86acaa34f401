/*
 * Shows either the media-route chooser dialog or the controller dialog, depending on the route
 * that is currently selected. It finds its FragmentManager by unwrapping the given context to a
 * FragmentActivity. setSelector keeps one route callback registered for a non-empty selector. That
 * callback holds the controller only weakly and unregisters itself on the next route or provider
 * event after the controller has been collected.
 */
package com.bitmovin.player.cast

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.mediarouter.app.MediaRouteDialogFactory
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import java.lang.ref.WeakReference

class CastDialogController(context: Context) {
    private val context = context
    private val router: RouteProvider = MediaRouterFactory.create(context)
    private var selector: MediaRouteSelector = MediaRouteSelector.EMPTY
    private var dialogFactory: MediaRouteDialogFactory = MediaRouteDialogFactory.getDefault()
    private val callback: RouteCallback

    init {
        callback = RouteCallback(this)
    }

    /**
     * Walks the ContextWrapper chain through baseContext and returns the first Activity it finds,
     * or null when none appears.
     */
    private fun findActivity(): Activity? {
        var context = context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    private val fragmentManager: FragmentManager?
        get() {
            val activity = findActivity()
            return if (activity is FragmentActivity) activity.supportFragmentManager else null
        }

    /**
     * Returns true when it shows a dialog. Returns false when a fragment with the same tag is
     * already attached, so repeated calls do not stack dialogs. Throws when the context is a
     * finishing Activity or does not lead to a FragmentActivity.
     */
    fun showDialog(): Boolean {
        if (context is Activity && context.isFinishing) {
            error("Invalid Context! Ensure to call BitmovinCastManager.getInstance().updateContext(\u2026) before")
        }

        val fm = fragmentManager ?: throw IllegalStateException("The activity must be a subclass of FragmentActivity")
        val route = router.routeInfo

        // The chooser is shown when the selected route is the default or Bluetooth one, or does
        // not match the selector. Otherwise the controller for the selected route is shown.
        return if (route.isDefaultOrBluetooth || !route.matchesSelector(selector)) {
            if (fm.findFragmentByTag("MediaRouteChooserDialogFragment") != null) {
                false
            } else {
                dialogFactory
                    .onCreateChooserDialogFragment()
                    .apply { this.routeSelector = selector }
                    .show(fm, "MediaRouteChooserDialogFragment")
                true
            }
        } else {
            if (fm.findFragmentByTag("MediaRouteControllerDialogFragment") != null) {
                false
            } else {
                dialogFactory
                    .onCreateControllerDialogFragment()
                    .show(fm, "MediaRouteControllerDialogFragment")
                true
            }
        }
    }

    /**
     * Re-registers only on a real change. The old registration is removed if the old selector was
     * non-empty, and a new one is added only for a non-empty new selector, so switching to an
     * empty selector leaves no callback registered.
     */
    fun setSelector(selector: MediaRouteSelector) {
        if (this.selector != selector) {
            if (!this.selector.isEmpty) {
                router.removeCallback(callback)
            }
            if (!selector.isEmpty) {
                router.addCallback(selector, callback)
            }
            this.selector = selector
        }
    }

    /**
     * The media router holds this callback strongly. The weak reference still lets the controller
     * be collected, and each overridden event only checks for that and unregisters this callback.
     */
    private class RouteCallback(castDialogController: CastDialogController) : MediaRouter.Callback() {
        private val controllerRef: WeakReference<CastDialogController>

        init {
            controllerRef = WeakReference(castDialogController)
        }

        private fun removeIfControllerGone(mediaRouter: MediaRouter) {
            if (controllerRef.get() == null) mediaRouter.removeCallback(this)
        }

        override fun onProviderAdded(mediaRouter: MediaRouter, providerInfo: MediaRouter.ProviderInfo) {
            removeIfControllerGone(mediaRouter)
        }

        override fun onProviderChanged(mediaRouter: MediaRouter, providerInfo: MediaRouter.ProviderInfo) {
            removeIfControllerGone(mediaRouter)
        }

        override fun onProviderRemoved(mediaRouter: MediaRouter, providerInfo: MediaRouter.ProviderInfo) {
            removeIfControllerGone(mediaRouter)
        }

        override fun onRouteAdded(mediaRouter: MediaRouter, routeInfo: MediaRouter.RouteInfo) {
            removeIfControllerGone(mediaRouter)
        }

        override fun onRouteChanged(mediaRouter: MediaRouter, routeInfo: MediaRouter.RouteInfo) {
            removeIfControllerGone(mediaRouter)
        }

        override fun onRouteRemoved(mediaRouter: MediaRouter, routeInfo: MediaRouter.RouteInfo) {
            removeIfControllerGone(mediaRouter)
        }
    }
}
