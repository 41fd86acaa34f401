/*
 * Translates the role and selection bit flags of an ExoPlayer Format into DASH role descriptors
 * and a forced-track check.
 */
package com.bitmovin.player.media.roles

import com.bitmovin.player.config.track.MediaTrackRole
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format

/**
 * Each role flag is tested on its own, so one format can yield several roles in a fixed order. For
 * example, a format with both the main and caption bits set gives [main, caption], and one with no
 * matching bits gives an empty list. Every role uses the DASH 2011 role scheme.
 */
internal fun Format.toMediaTrackRoles(): List<MediaTrackRole> {
    val roles = mutableListOf<MediaTrackRole>()

    if (this.roleFlags and C.ROLE_FLAG_MAIN != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "main")
    )
    if (this.roleFlags and C.ROLE_FLAG_ALTERNATE != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "alternate")
    )
    if (this.roleFlags and C.ROLE_FLAG_SUPPLEMENTARY != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "supplementary")
    )
    if (this.roleFlags and C.ROLE_FLAG_COMMENTARY != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "commentary")
    )
    if (this.roleFlags and C.ROLE_FLAG_DUB != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "dub")
    )
    if (this.roleFlags and C.ROLE_FLAG_EMERGENCY != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "emergency")
    )
    if (this.roleFlags and C.ROLE_FLAG_CAPTION != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "caption")
    )
    if (this.roleFlags and C.ROLE_FLAG_SUBTITLE != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "subtitle")
    )
    if (this.roleFlags and C.ROLE_FLAG_SIGN != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "sign")
    )
    if (this.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "description")
    )
    // This bit is tested as a literal; it yields forced_subtitle and is also one of the two
    // conditions checked by isForced.
    if (this.roleFlags and 0x100000 != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "forced_subtitle")
    )
    if (this.roleFlags and C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY != 0) roles.add(
        MediaTrackRole("urn:mpeg:dash:role:2011", "enhanced-audio-intelligibility")
    )

    return roles.toList()
}

internal val Format.isForced: Boolean
    get() {
        // True when either the literal role bit or the forced selection flag is set.
        return roleFlags and 0x100000 != 0 ||
            selectionFlags and C.SELECTION_FLAG_FORCED != 0
    }
