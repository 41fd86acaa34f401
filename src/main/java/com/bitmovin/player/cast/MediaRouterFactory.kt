/*
 * Builds a RouteProvider backed by the context's MediaRouter instance.
 */
package com.bitmovin.player.cast

import android.content.Context
import androidx.mediarouter.media.MediaRouter

object MediaRouterFactory {
    fun create(context: Context): RouteProvider {
        return MediaRouterWrapper(MediaRouter.getInstance(context))
    }
}
