/*
 * Checks how a Format's role flags become DASH role descriptors, and when a Format counts as
 * forced.
 */
package com.bitmovin.player.media.roles

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackRolesTest {

    @Test
    fun eachRoleBitAddsItsDashRoleInOrder() {
        // Three bits are set, and the expected list follows them from the lowest bit to the
        // highest, with 0x100000 giving forced_subtitle.
        val format = Format.Builder()
            .setRoleFlags(C.ROLE_FLAG_MAIN or C.ROLE_FLAG_CAPTION or 0x100000)
            .build()
        assertEquals(listOf("main", "caption", "forced_subtitle"), format.toMediaTrackRoles().map { it.value })
        assertTrue(format.toMediaTrackRoles().all { it.schemeIdUri == "urn:mpeg:dash:role:2011" })
        // A Format built without role flags yields no roles at all.
        assertTrue(Format.Builder().build().toMediaTrackRoles().isEmpty())
    }

    @Test
    fun forcedByRoleBitOrSelectionFlag() {
        assertTrue(Format.Builder().setRoleFlags(0x100000).build().isForced)
        assertTrue(Format.Builder().setSelectionFlags(C.SELECTION_FLAG_FORCED).build().isForced)
        // A subtitle role alone does not make a Format forced; the two cases above, the 0x100000
        // bit or the forced selection flag, do.
        assertFalse(Format.Builder().setRoleFlags(C.ROLE_FLAG_SUBTITLE).build().isForced)
    }
}
