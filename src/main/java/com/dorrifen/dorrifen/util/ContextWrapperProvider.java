package com.dorrifen.dorrifen.util;

import android.content.ContextWrapper;

/**
 * Wraps the application context; a new wrapper on each call.
 */
public class ContextWrapperProvider {

    public static ContextWrapper produceContextWrapper() {
        return new ContextWrapper(ContextProvider.provideApplicationContext());
    }

}
