/*
 * Stand-in for a class of an outside SDK that GameActivity.onCreate calls and that this project
 * doesn't hold and can't get. It does nothing.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {}
}
