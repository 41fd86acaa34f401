package com.bitmovin.player.di

import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.koinApplication

/**
 * Creates the [ModuleFactory] that provides the Koin modules.
 *
 * @return A new [ModuleFactory].
 */
internal fun createModules(): ModuleFactory = ModuleFactory()

/**
 * Creates a new [KoinApplication].
 *
 * @param koinAppDeclaration A function block configuring the [KoinApplication].
 * @return A configured [KoinApplication].
 */
internal fun newKoinApplication(koinAppDeclaration: KoinAppDeclaration): KoinApplication {
    // koinApplication builds a standalone application without starting the global Koin context, so
    // several instances can coexist.
    return koinApplication(koinAppDeclaration)
}

// Koin 2.2.3 keeps Module.isLoaded internal; it tells whether the module is loaded in an application.
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal fun Module.isLoaded(): Boolean = isLoaded
