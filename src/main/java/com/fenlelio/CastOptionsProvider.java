package com.fenlelio;

import android.content.Context;

import com.bitmovin.player.cast.BitmovinCastManager;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

/**
 * The cast options the Google cast framework reads when CastContext is first built (named in the
 * manifest as OPTIONS_PROVIDER_CLASS_NAME): the receiver and the controller activity are the ones
 * BitmovinCastManager is set up for.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        BitmovinCastManager castManager = BitmovinCastManager.getInstance();
        return new CastOptions.Builder()
                .setReceiverApplicationId(castManager.getApplicationId())
                .setCastMediaOptions(new CastMediaOptions.Builder()
                        .setExpandedControllerActivityClassName(castManager.getCastControllerActivityClass().getName())
                        .build())
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
