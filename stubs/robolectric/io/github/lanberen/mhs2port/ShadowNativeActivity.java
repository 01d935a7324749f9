/*
 * Robolectric shadow of android.app.NativeActivity, standing in for its loading of the game's
 * engine: the real onCreate looks the library up through a BaseDexClassLoader, which the sandbox
 * isn't. This one runs Activity's own onCreate, so GameActivity starts; the engine stand-in is
 * loaded by GameActivity's own System.loadLibrary("nier").
 */
package io.github.lanberen.mhs2port;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle state) {
        reflector(ActivityReflector.class, real).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle state);
    }
}
