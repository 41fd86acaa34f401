package com.bitmovin.player.drm

import com.google.android.exoplayer2.drm.DrmInitData
import java.util.UUID

/** Marks a component that reports the DRM data it finds in a source. */
internal interface DrmDataListener

/** The scheme data of [uuid] (or valid for every scheme) that this DRM init data holds. */
internal fun DrmInitData.getSchemeDataForUuid(uuid: UUID): List<DrmInitData.SchemeData> =
    (0 until schemeDataCount).map { get(it) }.filter { it.matches(uuid) }
