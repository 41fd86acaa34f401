package com.bitmovin.player.analytics;

import com.bitmovin.player.core.Component;

/**
 * The session analytics component, as the player resolves and stops it.
 */
public interface AnalyticsService extends Component {
}
