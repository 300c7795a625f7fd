// The stand-in host run for the app under Robolectric: it does what Android does when the app is
// launched. It starts the launcher MixerActivity (DorriFenApplication is created first, from the
// manifest), creates the service the activity started (Robolectric does not create services itself)
// and prints what happens: the start-up event AndroidAudioService posts, and its answer to a state
// query. The service loads the native engine stand-in libmynoisejni from target/native.
// Run: mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorrifen.dorrifen.activity.MixerActivity;
import com.dorrifen.dorrifen.event.AudioServiceStartUpEvent;
import com.dorrifen.dorrifen.event.AudioStateNeededEvent;
import com.dorrifen.dorrifen.event.PlayerSnapshotEvent;
import com.dorrifen.dorrifen.service.audio.AndroidAudioService;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

  private final CountDownLatch started = new CountDownLatch(1);
  private final CountDownLatch snapshot = new CountDownLatch(1);

  public void onEvent(AudioServiceStartUpEvent event) {
    System.out.println("AppRun: event AudioServiceStartUpEvent (engine created)");
    started.countDown();
  }

  public void onEvent(PlayerSnapshotEvent event) {
    System.out.println("AppRun: event PlayerSnapshotEvent"
        + (event == PlayerSnapshotEvent.NONE ? " NONE (no generator installed)" : " code=" + event.getCode()
            + " state=" + event.getState()));
    snapshot.countDown();
  }

  @Test
  public void run() throws InterruptedException {
    EventBus bus = EventBus.getDefault();
    bus.register(this);
    try {
      Application app = RuntimeEnvironment.getApplication();
      System.out.println("AppRun: application " + app.getClass().getName());

      ActivityController<MixerActivity> activity = Robolectric.buildActivity(MixerActivity.class).setup();
      System.out.println("AppRun: launcher " + activity.get().getClass().getName() + " resumed");

      Intent intent = shadowOf(app).getNextStartedService();
      System.out.println("AppRun: started service " + (intent == null ? "none" : intent.getComponent().getClassName()));
      assertTrue("MixerActivity started no service", intent != null);

      ServiceController<AndroidAudioService> service = Robolectric.buildService(AndroidAudioService.class, intent).create();
      boolean up = started.await(5, TimeUnit.SECONDS);
      System.out.println("AppRun: service created, start-up event " + (up ? "received" : "NOT received"));
      assertTrue("AndroidAudioService posted no AudioServiceStartUpEvent", up);

      System.out.println("AppRun: posting AudioStateNeededEvent");
      bus.post(new AudioStateNeededEvent());
      boolean answered = snapshot.await(5, TimeUnit.SECONDS);
      assertTrue("AndroidAudioService did not answer AudioStateNeededEvent", answered);

      service.destroy();
      activity.pause().stop().destroy();
      System.out.println("AppRun: service and activity destroyed");
    } finally {
      bus.unregister(this);
    }
  }
}
