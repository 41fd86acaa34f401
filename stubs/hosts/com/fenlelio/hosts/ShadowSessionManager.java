// Stand-in for Google Play services' cast session manager (a Robolectric shadow, see ShadowCastContext): the current
// session is the plugged-in StandInCastReceiver's, if any; its listeners hear of its start and end.
package com.fenlelio.hosts;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SessionManager.class)
public class ShadowSessionManager {

    @Implementation
    protected CastSession getCurrentCastSession() {
        return StandInCastReceiver.device == null ? null : StandInCastReceiver.device.session;
    }

    @Implementation
    protected Session getCurrentSession() {
        return getCurrentCastSession();
    }

    @Implementation
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        StandInCastReceiver.sessionListeners.add(listener);
    }

    @Implementation
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class sessionClass) {
        StandInCastReceiver.sessionListeners.remove(listener);
    }

    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
        if (StandInCastReceiver.device != null) StandInCastReceiver.device.end();
    }
}
