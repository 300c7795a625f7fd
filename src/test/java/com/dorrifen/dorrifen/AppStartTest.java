/*
 * Robolectric test that launching MixerActivity starts AndroidAudioService and that creating that
 * service posts exactly one AudioServiceStartUpEvent. The test registers itself on the default
 * EventBus so onEvent counts start-ups, and tearDown unregisters it and destroys the service so no
 * later test sees this subscriber or a live service.
 */
package com.dorrifen.dorrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorrifen.dorrifen.activity.MixerActivity;
import com.dorrifen.dorrifen.event.AudioServiceStartUpEvent;
import com.dorrifen.dorrifen.service.audio.AndroidAudioService;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The app's start: launcher -> AndroidAudioService -> engine created -> start-up event. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  /**
   * volatile so a count written by the thread that posts the event is seen by the test thread.
   */
  private volatile int startUps;
  private ServiceController<AndroidAudioService> service;

  public void onEvent(AudioServiceStartUpEvent e) {
    startUps++;
  }

  @After
  public void tearDown() {
    EventBus.getDefault().unregister(this);
    if (service != null) {
      service.destroy();
    }
  }

  @Test
  public void launcherStartsAudioServiceWhichPostsStartUp() {
    EventBus.getDefault().register(this);
    // setup() takes the activity through create, start and resume, so onCreate's startService call
    // is made before the next line looks for it.
    Robolectric.buildActivity(MixerActivity.class).setup();

    // Robolectric only records the started intent, so the test builds the service itself from that
    // same intent.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(AndroidAudioService.class.getName(), intent.getComponent().getClassName());

    // onCreate waits for the engine's start-up, which posts the event before releasing it.
    service = Robolectric.buildService(AndroidAudioService.class, intent).create();
    // Exactly one: a missed or a repeated start-up event both fail here.
    assertEquals(1, startUps);
  }
}
