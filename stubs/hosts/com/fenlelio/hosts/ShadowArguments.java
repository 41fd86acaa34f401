// Stand-in for React Native's native runtime behind Arguments.createMap() (a Robolectric shadow): the real map is a
// WritableNativeMap over JNI, which can't load on the JVM; this one is React Native's own Java map.
package com.fenlelio.hosts;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
