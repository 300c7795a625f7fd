package net.dorrifen.audioplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import net.dorrifen.audioplayer.model.Sound;
import net.dorrifen.audioplayer.player.Player;
import net.dorrifen.audioplayer.player.PlayerPool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.ReactHost;

/** The rules the module's jobs rest on: what a Sound accepts, and PlayerPool's pairs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReactHost.App.class)
public class AudioPlayerRulesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private Bundle bundle() {
    Bundle bundle = new Bundle();
    bundle.putString("code", "rain");
    bundle.putString("title", "Rain");
    bundle.putString("category", "Nature");
    bundle.putString("artwork", "file:///sdcard/Pictures/rain.png");
    bundle.putStringArrayList("assets", new ArrayList<>(Arrays.asList("file:///sdcard/Music/a.pcm")));
    bundle.putSerializable("stretchs", new ArrayList<>(Arrays.asList(1, 1.5)));
    bundle.putSerializable("volumes", new ArrayList<>(Arrays.asList(0.5, 1)));
    return bundle;
  }

  @Test
  public void soundReadsItsBundle() {
    Sound sound = new Sound(app, bundle());
    assertEquals("rain", sound.getCode());
    assertEquals(Uri.parse("file:///sdcard/Music/a.pcm"), sound.getAssets()[0]);
    assertArrayEquals(new Float[] {1f, 1.5f}, sound.getStretchs());
    assertArrayEquals(new Float[] {0.5f, 1f}, sound.getVolumes());
  }

  @Test
  public void soundRefusesMissingFieldsAndBlankUris() {
    for (String key : new String[] {"code", "title", "category", "artwork", "assets"}) {
      Bundle bundle = bundle();
      bundle.remove(key);
      assertThrows(key, Exception.class, () -> new Sound(app, bundle));
    }
    Bundle blank = bundle();
    blank.putStringArrayList("assets", new ArrayList<>(Arrays.asList("file:///sdcard/Music/a.pcm", "  ")));
    Exception e = assertThrows(Exception.class, () -> new Sound(app, blank));
    assertEquals("No URI defined.", e.getMessage());
  }

  private PlayerPool pool(long[] ms, Float[] stretchs) {
    Uri[] assets = new Uri[20];
    for (int i = 0; i < 20; i++) {
      assets[i] = Uri.parse(ReactHost.addTrack(app, "file:///sdcard/Music/pool_" + i + ".pcm", ms[i]));
    }
    Float[] volumes = new Float[10];
    Arrays.fill(volumes, 0.5f);
    PlayerPool pool = new PlayerPool(app, assets, stretchs, volumes, false, false);
    assertTrue(pool.prepare());
    return pool;
  }

  private static Player[] players(PlayerPool pool) {
    try {
      Field field = PlayerPool.class.getDeclaredField("players");
      field.setAccessible(true);
      return (Player[]) field.get(pool);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void pairDelaysRoundToEightAndFollowTheStretch() throws InterruptedException {
    long[] ms = new long[20];
    Arrays.fill(ms, 1000);
    ms[0] = 1003; // rounds to 1000
    ms[10] = 1205; // rounds to 1208
    ms[11] = 1200;
    Float[] stretchs = new Float[10];
    Arrays.fill(stretchs, 1f);
    stretchs[1] = 1.5f;
    PlayerPool pool = pool(ms, stretchs);
    Player[] players = players(pool);

    // Each waits so that it loops at the pair's mean length times the stretch.
    assertEquals(104, players[0].getLoopingDelay());
    assertEquals(0, players[10].getLoopingDelay());
    assertEquals(650, players[1].getLoopingDelay());
    assertEquals(450, players[11].getLoopingDelay());
    assertEquals(0, players[2].getLoopingDelay());
    // The first ten start at once, their partners half a stretched length later.
    for (int i = 0; i < 10; i++) {
      assertEquals(0, players[i].getStartDelay());
    }
    assertEquals(500, players[10].getStartDelay());
    assertEquals(750, players[11].getStartDelay());
    assertEquals(500, players[12].getStartDelay());
    pool.release();
  }

  @Test
  public void playIsRefusedWhilePlayingAndStopWhileStopped() throws InterruptedException {
    long[] ms = new long[20];
    Arrays.fill(ms, 200);
    Float[] stretchs = new Float[10];
    Arrays.fill(stretchs, 1f);
    PlayerPool pool = pool(ms, stretchs);

    assertFalse(pool.stop(0.0));
    assertTrue(pool.play(0.0));
    long end = System.currentTimeMillis() + 5000;
    while (!pool.isPlaying()) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
    assertFalse(pool.play(0.0));
    assertTrue(pool.stop(0.0));
    assertFalse(pool.stop(0.0));
    pool.release();
  }
}
