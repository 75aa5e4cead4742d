/*
 * Stand-in for the board vendor's serial SDK (not served by any registry): init must run before a
 * port is opened.
 */
package com.posin.device;

import android.content.Context;

public final class SDK {
    private static volatile Context context;

    private SDK() {
    }

    public static void init(Context context) {
        SDK.context = context.getApplicationContext();
    }

    static void requireInit() {
        if (context == null) throw new IllegalStateException("SDK.init has not been called");
    }
}
