// Stand-in for Google Play services' cast runtime behind CastContext (a Robolectric shadow; the runtime is a separate
// Android app that can't run here). Like the framework it builds the context from the OptionsProvider the manifest
// names. No cast device is found unless a test plugs in a StandInCastReceiver; its state is then reported to the
// state listeners.
package com.fenlelio.hosts;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext instance;

    private CastOptions castOptions;
    private final SessionManager sessionManager = Shadow.newInstanceOf(SessionManager.class);

    /**
     * No main-thread check here, unlike Play services, whose getSharedInstance throws
     * IllegalStateException when called off the main thread.
     */
    @Implementation
    protected static CastContext getSharedInstance(Context context) throws Exception {
        if (instance == null) {
            String providerName = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
            if (providerName == null) {
                throw new IllegalStateException("The cast OptionsProvider is not declared in the manifest");
            }
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            CastContext castContext = Shadow.newInstanceOf(CastContext.class);
            ((ShadowCastContext) Shadow.extract(castContext)).castOptions =
                    provider.getCastOptions(context.getApplicationContext());
            instance = castContext;
        }
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return castOptions;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    @Implementation
    protected int getCastState() {
        return StandInCastReceiver.castState();
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        StandInCastReceiver.stateListeners.add(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        StandInCastReceiver.stateListeners.remove(listener);
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId()))
                .build();
    }
}
