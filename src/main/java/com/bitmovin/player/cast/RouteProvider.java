/*
 * Exposes a media route and lets callers attach or detach media router callbacks, with the added
 * ones filtered by a route selector.
 */
package com.bitmovin.player.cast;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import org.jetbrains.annotations.NotNull;

public interface RouteProvider {
    /**
     * The NotNull contract lets callers use the returned route without a null check.
     */
    @NotNull
    MediaRouter.RouteInfo getRouteInfo();

    void addCallback(@NotNull MediaRouteSelector selector, @NotNull MediaRouter.Callback callback);

    void removeCallback(@NotNull MediaRouter.Callback callback);
}
