package com.dorrifen.dorrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrifen.dorrifen.service.audio.AndroidAudioService;

/**
 * The launcher screen; the notification opens it with the extra "generatorCode".
 */
public class MixerActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The audio service plays for every screen, so the app starts it here.
    startService(new Intent(this, AndroidAudioService.class));
  }
}
