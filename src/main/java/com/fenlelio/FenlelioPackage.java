package com.fenlelio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.fenlelio.payment.mp.MercadoPagoModule;
import com.fenlelio.player.bitmovin.BitmovinModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's bridge modules, "Bitmovin" and "MercadoPago", with React Native. It has no
 * views of its own.
 */
public class FenlelioPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new BitmovinModule(reactContext), new MercadoPagoModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
