// Stand-in for Google Play services' remote media client (a Robolectric shadow): loads and controls the media on the
// plugged-in StandInCastReceiver and reads its status. Requests give no pending result.
package com.fenlelio.hosts;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {

    private static StandInCastReceiver receiver() {
        return StandInCastReceiver.device;
    }

    private static PendingResult<RemoteMediaClient.MediaChannelResult> control(String command, double value) {
        receiver().control(command, value);
        return null;
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
        receiver().load(request.getMediaInfo(), Boolean.TRUE.equals(request.getAutoplay()), request.getCurrentTime() / 1000.0);
        return null;
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
        return control("play", Double.NaN);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
        return control("pause", Double.NaN);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
        return control("stop", Double.NaN);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(long positionMs) {
        return control("seek", positionMs / 1000.0);
    }

    @Implementation
    protected MediaStatus getMediaStatus() {
        return receiver() == null ? null : receiver().status();
    }

    @Implementation
    protected MediaInfo getMediaInfo() {
        return receiver() == null ? null : receiver().media;
    }

    @Implementation
    protected void registerCallback(RemoteMediaClient.Callback callback) {
        receiver().clientCallbacks.add(callback);
    }

    @Implementation
    protected void unregisterCallback(RemoteMediaClient.Callback callback) {
        receiver().clientCallbacks.remove(callback);
    }

    /**
     * The listener is neither kept nor called, unlike Play services, which calls it every periodMs
     * while media plays.
     */
    @Implementation
    protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodMs) {
        return true;
    }

    @Implementation
    protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
    }
}
