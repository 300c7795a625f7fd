package com.dorrifen.dorrifen;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * Keeps the application context and the app's one Volley queue where static callers reach them.
 */
public class DorriFenApplication extends Application {

  private static Context context;
  private static RequestQueue requestQueue;

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
    requestQueue = Volley.newRequestQueue(context);
    Prefs.initPrefs(this);
  }

  public static Context getContext() {
    return context;
  }

  public static RequestQueue getRequestQueue() {
    return requestQueue;
  }
}
