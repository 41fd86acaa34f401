/*
 * Checks that ClearKeyDrmCallback answers a key request from its configuration, with no licence
 * server. Each configured entry becomes one key in the response, and an entry given no key id is
 * paired with the key id the request asks for.
 */
package com.bitmovin.player.exoplayer.drm

import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.bitmovin.player.config.drm.ClearKeyConfigurationEntry
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClearKeyDrmCallbackTest {
    @Test
    fun keysAreAnsweredLocallyWithTheRequestedKeyIdForEntriesWithoutOne() {
        val callback = ClearKeyDrmCallback(
            ClearKeyConfiguration(ClearKeyConfigurationEntry("a2V5MQ", "a2lkMQ"), ClearKeyConfigurationEntry("a2V5Mg"))
        )
        val request = ExoMediaDrm.KeyRequest("""{"kids":["a2lkMg"],"type":"temporary"}""".toByteArray(), "")
        // The response bytes are a JSON key set whose keys array keeps the configuration's order,
        // so index 0 is the entry that brought its own kid.
        val keys = JSONObject(String(callback.executeKeyRequest(C.CLEARKEY_UUID, request))).getJSONArray("keys")
        assertEquals(2, keys.length())
        assertEquals("a2lkMQ", keys.getJSONObject(0).getString("kid"))
        assertEquals("a2V5Mg", keys.getJSONObject(1).getString("k"))
        assertEquals("a2lkMg", keys.getJSONObject(1).getString("kid"))
    }
}
