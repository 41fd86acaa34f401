// Stand-in for Google Play services' cast session: its device volume, its media client and its custom message channel
// lead to the plugged-in StandInCastReceiver. Made without the framework's constructor (which binds to the Play services
// runtime), the way a shadow is; Robolectric can't instrument that constructor.
package com.fenlelio.hosts;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Field;

public class StandInCastSession extends CastSession {

    private StandInCastSession() {
        super(null, null, null, null, null);
    }

    static CastSession create() {
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            return (CastSession) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, StandInCastSession.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StandInCastReceiver receiver() {
        return StandInCastReceiver.device;
    }

    @Override
    public boolean isConnected() {
        return receiver() != null && receiver().session == this;
    }

    @Override
    public RemoteMediaClient getRemoteMediaClient() {
        return receiver() == null ? null : receiver().mediaClient;
    }

    @Override
    public double getVolume() {
        return receiver().volume;
    }

    @Override
    public boolean isMute() {
        return receiver().muted;
    }

    @Override
    public void setVolume(double volume) {
        receiver().control("volume", volume);
    }

    @Override
    public void setMute(boolean mute) {
        receiver().control("mute", mute ? 1 : 0);
    }

    @Override
    public void addCastListener(Cast.Listener listener) {
        receiver().castListeners.add(listener);
    }

    @Override
    public void removeCastListener(Cast.Listener listener) {
        receiver().castListeners.remove(listener);
    }

    @Override
    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        receiver().channelNamespace = namespace;
        receiver().channel = callback;
    }

    @Override
    public void removeMessageReceivedCallbacks(String namespace) {
        // The namespace is ignored here, so any channel is dropped, whereas the real session
        // removes only the callback of the namespace it is given.
        receiver().channel = null;
    }

    @Override
    public PendingResult<Status> sendMessage(String namespace, String message) {
        receiver().onMessage(message);
        // Gives null, unlike the real session, which returns a PendingResult for the send; the
        // receiver has already handled the message by now.
        return null;
    }
}
