// Stand-in for the LSD "eye" metrics SDK (com.paisanoscreando.lsdmetrics), which no registry serves. It keeps the state
// the player screen reports and logs each change instead of sending it to the metrics backend.
package com.paisanoscreando.lsdmetrics;

import android.content.Context;
import android.util.Log;

public class LSDMetrics {

    private static final String TAG = "LSDMetrics";

    private final int itemId;
    private final String title;
    private String streamingUrl;
    private String state = "idle";
    private String stateBeforeBuffering;
    private int bitrate;

    private LSDMetrics(int itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public static LSDMetrics init(Context context, int itemId, String title) {
        LSDMetrics metrics = new LSDMetrics(itemId, title);
        metrics.log("init");
        return metrics;
    }

    public void setStreamingUrl(String streamingUrl) {
        this.streamingUrl = streamingUrl;
        log("streamingUrl");
    }

    public void loading() {
        setState("loading");
    }

    public void ready() {
        setState("ready");
    }

    public void play() {
        setState("playing");
    }

    public void pause() {
        setState("paused");
    }

    public void buffering() {
        if (stateBeforeBuffering == null) {
            stateBeforeBuffering = state;
        }
        setState("buffering");
    }

    public void stopBuffering() {
        if (stateBeforeBuffering != null) {
            String previous = stateBeforeBuffering;
            stateBeforeBuffering = null;
            setState(previous);
        }
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
        log("bitrate");
    }

    private void setState(String state) {
        if (!"buffering".equals(state)) {
            stateBeforeBuffering = null;
        }
        this.state = state;
        log(state);
    }

    private void log(String call) {
        Log.i(TAG, call + ": item=" + itemId + " title=" + title + " url=" + streamingUrl + " state=" + state + " bitrate=" + bitrate);
    }
}
