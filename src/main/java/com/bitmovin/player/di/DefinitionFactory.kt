package com.bitmovin.player.di

import com.bitmovin.player.core.buffer.ThumbnailService
import com.bitmovin.player.core.buffer.ThumbnailTrackController
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.buffer.ThumbnailTrackDownloader
import com.bitmovin.player.util.ScopeProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition that builds the thumbnail track controller and registers its listeners before handing it out.
internal object DefinitionFactory : Function2<Scope, DefinitionParameters, ThumbnailService> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ThumbnailService {
        val thumbnailTrackController = ThumbnailTrackController(
            scope.get<ScopeProvider>(),
            scope.get<EventEmitter>(),
            scope.get<DeficiencyService>(),
            scope.get<ThumbnailTrackDownloader>()
        )
        // Listeners are registered here, before the controller is returned, so any caller that
        // receives it from Koin gets an instance that is already registered.
        thumbnailTrackController.registerListeners()
        // The controller is handed out as a ThumbnailService, so callers depend only on that type.
        return thumbnailTrackController
    }
}
