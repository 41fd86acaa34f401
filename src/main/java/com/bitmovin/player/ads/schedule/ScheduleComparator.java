package com.bitmovin.player.ads.schedule;

import java.util.Comparator;

/**
 * Orders scheduled ads by the content time at which they are due, for the given content duration.
 */
class ScheduleComparator implements Comparator<ScheduledAdItem> {
    private double duration;

    ScheduleComparator(double duration) {
        this.duration = duration;
    }

    double getDuration() {
        return duration;
    }

    void setDuration(double duration) {
        this.duration = duration;
    }

    @Override
    public int compare(ScheduledAdItem a, ScheduledAdItem b) {
        return Double.compare(a.resolveTimeOffset(duration), b.resolveTimeOffset(duration));
    }
}
