/*
 * Adapts MediaRouter to RouteProvider by forwarding each call. The route info is the router's
 * currently selected route, read on each call.
 */
package com.bitmovin.player.cast

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

internal class MediaRouterWrapper(
    private val mediaRouter: MediaRouter,
) : RouteProvider {
    override fun getRouteInfo(): MediaRouter.RouteInfo = mediaRouter.selectedRoute

    override fun removeCallback(callback: MediaRouter.Callback) {
        mediaRouter.removeCallback(callback)
    }

    override fun addCallback(selector: MediaRouteSelector, callback: MediaRouter.Callback) {
        mediaRouter.addCallback(selector, callback)
    }
}
