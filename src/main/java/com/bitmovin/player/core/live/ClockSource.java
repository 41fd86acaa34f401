package com.bitmovin.player.core.live;

import com.bitmovin.player.core.Component;

public interface ClockSource extends Component {
    /**
     * Milliseconds to add to elapsed realtime to get wall-clock time.
     */
    public long getTimeOffset();
}
