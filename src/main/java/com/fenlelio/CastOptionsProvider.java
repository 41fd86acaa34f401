package com.fenlelio;

import android.content.Context;

import com.bitmovin.player.cast.BitmovinCastManager;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * The cast options the Google cast framework reads when CastContext is first built (named in the
 * manifest as OPTIONS_PROVIDER_CLASS_NAME): the receiver is the one BitmovinCastManager is set up for.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(BitmovinCastManager.getInstance().getApplicationId())
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
