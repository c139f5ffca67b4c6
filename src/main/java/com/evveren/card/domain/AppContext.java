/*
 * Keeps one process-wide application Context for code that has no Activity; get returns null until
 * init has run.
 */
package com.evveren.card.domain;

import android.content.Context;

/** 持有 Application Context，供无 Activity 场景使用。 */
public final class AppContext {
    private static Context appContext;

    private AppContext() {
    }

    public static void init(Context context) {
        // Only the application Context is stored, so a passed Activity is not held past its
        // lifetime.
        appContext = context.getApplicationContext();
    }

    public static Context get() {
        return appContext;
    }
}
