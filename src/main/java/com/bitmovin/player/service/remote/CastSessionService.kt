package com.bitmovin.player.service.remote

import com.bitmovin.player.api.event.data.CastStartedEvent
import com.bitmovin.player.api.event.data.CastStoppedEvent
import com.bitmovin.player.cast.listener.SessionListener
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.cast.CastChannel
import com.bitmovin.player.core.events.EventEmitter
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession

/**
 * Follows the cast sessions: a started or resumed session dispatches CastStartedEvent, an ended one
 * CastStoppedEvent, on the player's emitter.
 */
internal class CastSessionService(
    private val castContext: CastContext,
    private val eventEmitter: EventEmitter,
    private val castChannel: CastChannel,
) : PlayerComponent() {
    private val sessionListener = object : SessionListener() {
        override fun onSessionStarted(session: CastSession, sessionId: String) = onCastStarted()

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = onCastStarted()

        override fun onSessionEnded(session: CastSession, error: Int) = eventEmitter.dispatchEvent(CastStoppedEvent())
    }

    override fun start() {
        super.start()
        castContext.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
    }

    override fun stop() {
        castContext.sessionManager.removeSessionManagerListener(sessionListener, CastSession::class.java)
        super.stop()
    }

    private fun onCastStarted() {
        // The receiver gets the app's configuration (its stylesheet) before it is asked to play.
        castChannel.release()
        eventEmitter.dispatchEvent(CastStartedEvent())
    }
}
