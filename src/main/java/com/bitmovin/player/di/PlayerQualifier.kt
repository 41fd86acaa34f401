/*
 * Qualifier for Koin definitions, with one variant whose value is "Remote".
 */
package com.bitmovin.player.di

import org.koin.core.qualifier.Qualifier

internal sealed class PlayerQualifier(override val value: String) : Qualifier {
    object RemoteQualifier : PlayerQualifier("Remote")
}
