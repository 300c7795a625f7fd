package com.dorrifen.dorrifen.util;

import android.content.Context;

import com.dorrifen.dorrifen.DorriFenApplication;

/**
 * Hands out the context DorriFenApplication kept; null before the application is created.
 */
public class ContextProvider {

    public static Context provideApplicationContext() {
        return DorriFenApplication.getContext();
    }

}
