package com.bitmovin.player.util

import android.os.Handler
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Hands out the coroutine scopes and dispatchers the player works on.
 */
internal interface ScopeProvider {
    /**
     * A new scope whose coroutines run on the main (Android) thread.
     */
    fun createMainScope(): CoroutineScope

    fun dispatchers(): DispatcherProvider
}

internal interface DispatcherProvider {
    fun io(): CoroutineDispatcher
}

/**
 * Main-scope coroutines run on [mainHandler]'s thread, blocking work on [Dispatchers.IO].
 */
internal class DefaultScopeProvider(mainHandler: Handler) : ScopeProvider, DispatcherProvider {
    private val mainDispatcher = Executor { mainHandler.post(it) }.asCoroutineDispatcher()

    override fun createMainScope() = CoroutineScope(SupervisorJob() + mainDispatcher)

    override fun dispatchers(): DispatcherProvider = this

    override fun io() = Dispatchers.IO
}
