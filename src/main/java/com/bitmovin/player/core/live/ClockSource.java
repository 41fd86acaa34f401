package com.bitmovin.player.core.live;

import com.bitmovin.player.core.Component;

public interface ClockSource extends Component {
    /**
     * Milliseconds to add to elapsed realtime to get wall-clock time.
     */
    public long getTimeOffset();

    /**
     * Waits for a synchronization still running to end, at most its timeout.
     */
    public void awaitSynchronization();
}
