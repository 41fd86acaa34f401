/*
 * Names the dash media source's nested time delegate in this package.
 */
package com.bitmovin.player.streaming.dash

typealias DashMediaSourceTimeDelegate = com.bitmovin.player.media.source.dash.BitmovinDashMediaSource.DashMediaSourceTimeDelegate
