/*
 * Checks the shared BitmovinCastManager, bound to a fresh Robolectric activity with no cast device
 * present. With no session, it reports cast unavailable and disconnected and refuses to send a
 * message. It also checks that the cast framework's options name ExpandedControllerActivity as the
 * expanded controller.
 */
package com.bitmovin.player.cast

import androidx.fragment.app.FragmentActivity
import com.google.android.gms.cast.framework.CastContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmovinCastManagerTest {
    @Test
    fun noDeviceMeansCastIsNotAvailable() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // getInstance hands back one shared manager, so it is rebound to this test's activity
        // before anything is asked of it.
        val castManager = BitmovinCastManager.getInstance()
        castManager.updateContext(activity)

        assertFalse(castManager.isCastAvailable)
        assertFalse(castManager.isConnected)
        // No session: a message has nowhere to go.
        assertFalse(castManager.sendMessage("{}"))
        // The framework opens the manager's controller activity from its notification and mini controller.
        assertEquals(ExpandedControllerActivity::class.java.name,
            CastContext.getSharedInstance(activity).castOptions.castMediaOptions!!.expandedControllerActivityClassName)
    }
}
