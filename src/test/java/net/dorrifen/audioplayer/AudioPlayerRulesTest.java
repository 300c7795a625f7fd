/*
 * Robolectric tests of the audio player module's rules: which Sound bundles are accepted, how
 * players load audio, codec failures, and PlayerPool's pairing. Each test reads the shared
 * Application and registers its own tones with Robolectric's MediaExtractor through
 * ReactHost.addTrack. Private state such as a player's track, its timer and the pool's players
 * array is read by reflection through field(). PlayerPool tests build the pool with pool(), which
 * must prepare successfully before any delay, play or stop is checked.
 */
package net.dorrifen.audioplayer;

import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.waitFor;
import static net.dorrifen.audioplayer.AudioPlayerModuleTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import net.dorrifen.audioplayer.model.Sound;
import net.dorrifen.audioplayer.player.Decoder;
import net.dorrifen.audioplayer.player.Player;
import net.dorrifen.audioplayer.player.PlayerPool;
import net.dorrifen.audioplayer.player.StreamPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import stubs.ReactHost;

/** The rules the module rests on: what a Sound accepts, the players' loading, and PlayerPool's pairs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReactHost.App.class)
public class AudioPlayerRulesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds a fresh, complete bundle on each call, so a test that removes or replaces a key leaves
   * the other tests unaffected.
   */
  private Bundle bundle() {
    Bundle bundle = new Bundle();
    bundle.putString("code", "rain");
    bundle.putString("title", "Rain");
    bundle.putString("category", "Nature");
    bundle.putString("artwork", "file:///sdcard/Pictures/rain.png");
    bundle.putStringArrayList("assets", new ArrayList<>(Arrays.asList("file:///sdcard/Music/a.pcm")));
    // The lists mix Integer and Double values, so the Float arrays checked in soundReadsItsBundle
    // show that Sound reads numbers of either boxed type.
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
    // Each required key is removed on its own from an otherwise valid bundle. "stretchs" and
    // "volumes" are not in this list, so their absence is not checked.
    for (String key : new String[] {"code", "title", "category", "artwork", "assets"}) {
      Bundle bundle = bundle();
      bundle.remove(key);
      // The key is the assertion message, so a failure names the field that was accepted.
      assertThrows(key, Exception.class, () -> new Sound(app, bundle));
    }
    Bundle blank = bundle();
    // Only the second URI is blank (whitespace only), so the refusal also covers entries after a
    // valid first one.
    blank.putStringArrayList("assets", new ArrayList<>(Arrays.asList("file:///sdcard/Music/a.pcm", "  ")));
    Exception e = assertThrows(Exception.class, () -> new Sound(app, blank));
    assertEquals("No URI defined.", e.getMessage());
  }

  @Test
  public void playersTakeTheAudioTrackAfterAnotherTrack() {
    String uri = "file:///sdcard/Movies/clip.mp4";
    // A video track is registered first and the 300 ms audio track after it at the same URI, so a
    // player that took track 0 would not load the audio.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.parse(uri), null),
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64), new byte[64]);
    ReactHost.addTrack(app, uri, 300);
    StreamPlayer player = new StreamPlayer(app, 0, false);
    player.load(Uri.parse(uri), 1f);
    assertTrue(player.isLoaded());
    assertEquals(300, player.getDuration());
    // The older module's player has to skip the video track in the same way.
    com.britetec.player.Player older = new com.britetec.player.Player(app, 0);
    older.load(Uri.parse(uri), 1f);
    assertTrue(older.isLoaded());
    assertEquals(300, older.getDuration());
  }

  /** The older module's player: a level below 1 holds without a fade, and a stop during a fade-in ends. */
  @Test
  public void olderPlayerKeepsItsLevelAndStopsDuringAFadeIn() throws Exception {
    com.britetec.player.Player older = new com.britetec.player.Player(app, 0);
    older.load(Uri.parse(ReactHost.addTrack(app, "file:///sdcard/Music/older.pcm", 300)), 0.5f);
    AudioTrack track = (AudioTrack) field(older, "audioTrack");
    // mLeftVolume is read from AudioTrack's superclass, which shows the level the track actually
    // applies rather than what getVolume reports.
    Field level = AudioTrack.class.getSuperclass().getDeclaredField("mLeftVolume");
    level.setAccessible(true);
    waitFor(() -> older.getVolume() == 0.5f);
    // A single-thread executor makes the task count show that play queued exactly one task.
    ThreadPoolExecutor threads = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    older.play(threads, 0.0);
    waitFor(() -> threads.getTaskCount() == 1);
    // With a volume of 0.5 and no fade, the track's left level is expected to be 0.25.
    assertEquals(0.25f, level.getFloat(track), 1e-6);

    older.stop(0.0);
    older.play(threads, 400.0);
    // A non-null timer shows that the 400 ms fade-in has started, so the 1000 ms stop below begins
    // in the middle of that fade.
    waitFor(() -> field(older, "timer") != null);
    Thread.sleep(50); // the fade-in's steps have begun
    older.stop(1000.0);
    waitFor(older::isStopped);
    older.close();
    threads.shutdown();
  }


  /** A codec whose configure always fails, and a file no decoder can be made for. */
  @Test
  public void codecFailuresEndLoadingWithoutCrashing() {
    // The decoder accepts data, but its configure step always throws.
    ShadowMediaCodec.addDecoder("audio/x-unconfigurable", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
      @Override
      public void process(ByteBuffer in, ByteBuffer out) {}

      @Override
      public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        throw new IllegalStateException("configure failed");
      }
    }));
    String uri = "file:///sdcard/Music/broken.pcm";
    MediaFormat format = MediaFormat.createAudioFormat("audio/x-unconfigurable", ReactHost.SAMPLE_RATE, 1);
    // The duration is in microseconds: 300_000 is 300 ms.
    format.setLong(MediaFormat.KEY_DURATION, 300_000);
    // 4800 bytes is 300 ms of 16-bit mono audio at 8000 Hz (8000 × 0.3 × 2).
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.parse(uri), null), format, new byte[4800]);

    // Neither load is checked for a result; each must only return without throwing.
    new StreamPlayer(app, 0, false).load(Uri.parse(uri), 1f);
    new com.britetec.player.Player(app, 0).load(Uri.parse(uri), 1f);
    Decoder decoder = new Decoder();
    decoder.setDataSource(app, Uri.parse(uri));
    assertFalse(decoder.start());
    decoder.close();

    // No track is registered at this URI, so setDataSource and close must cope with a source the
    // extractor cannot open.
    Decoder missing = new Decoder();
    missing.setDataSource(app, Uri.parse("file:///sdcard/Music/missing.pcm"));
    missing.close();
  }

  /**
   * Twenty assets share ten stretches and ten volumes: player i and player i + 10 form pair i.
   */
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

  /**
   * Reads the pool's private players array, indexed like the assets.
   */
  private static Player[] players(PlayerPool pool) {
    return (Player[]) field(pool, "players");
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
    // The pair averages (1000 + 1208) / 2 = 1104, so player 0 waits 104 ms. Player 10, at 1208 ms,
    // is already longer than that and waits 0 rather than a negative delay.
    assertEquals(0, players[10].getLoopingDelay());
    // The pair averages (1000 + 1200) / 2 = 1100, times the 1.5 stretch gives 1650, so the players
    // wait 1650 − 1000 = 650 and 1650 − 1200 = 450.
    assertEquals(650, players[1].getLoopingDelay());
    assertEquals(450, players[11].getLoopingDelay());
    assertEquals(0, players[2].getLoopingDelay());
    // The first ten start at once, their partners half a stretched length later.
    for (int i = 0; i < 10; i++) {
      assertEquals(0, players[i].getStartDelay());
    }
    // Partner delays: 1000 / 2 = 500 for pair 0, and 1000 × 1.5 / 2 = 750 for pair 1.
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

    // Stop is refused before anything has played.
    assertFalse(pool.stop(0.0));
    assertTrue(pool.play(0.0));
    // play returns before the pool reports that it is playing, so the test polls for up to five
    // seconds.
    long end = System.currentTimeMillis() + 5000;
    while (!pool.isPlaying()) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
    assertFalse(pool.play(0.0));
    assertTrue(pool.stop(0.0));
    // Once stopped, a second stop is refused in the same way as a second play.
    assertFalse(pool.stop(0.0));
    pool.release();
  }
}
