@file:JvmName("CastSessionUtil")
@file:OptIn(ExperimentalContracts::class)

package com.bitmovin.player.util.cast

import com.google.android.gms.cast.framework.CastSession
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Whether there is a cast session and it is connected.
 */
fun isConnected(session: CastSession?): Boolean {
    contract { returns(true) implies (session != null) }
    return session != null && session.isConnected
}
