/*
 * Drives the audio player module as JS would, through ReactHost's call, and checks the service it
 * binds: the player pool read through private fields, the notification, and the events it emits.
 * Most tests load a sound built by sound() with twenty assets and ten stem volumes, then play,
 * stop, set volumes, animate or release it. A static ShadowAudioTrack listener counts the bytes
 * written to each track. Asynchronous effects are awaited by polling while idling the host.
 */
package net.dorrifen.audioplayer;

import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.assertSettles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.VolumeShaper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import net.dorrifen.audioplayer.model.Sound;
import net.dorrifen.audioplayer.player.Player;
import net.dorrifen.audioplayer.player.PlayerPool;
import net.dorrifen.audioplayer.player.StaticPlayer;
import net.dorrifen.audioplayer.player.StreamPlayer;
import net.dorrifen.audioplayer.service.MediaService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import stubs.ReactHost;

/** The module's calls, each run from the package's module as JS calls it (stubs/ReactHost). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReactHost.App.class)
public class AudioPlayerModuleTest {
  /**
   * Base volume per stem, indexed by stem number; stem 9 is silent. The tests expect player i and
   * player i + 10 to share stem i, for example players 2 and 12 at 0.7.
   */
  private static final double[] VOLUMES = {0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3, 0.2, 0.1, 0};

  private ReactHost host;
  private ArrayList<String> assets;
  /**
   * Bytes written per track, summed over writes; a concurrent map because the players write from
   * their own threads.
   */
  private final Map<AudioTrack, Integer> written = new ConcurrentHashMap<>();
  private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
      (track, data, format) -> written.merge(track, data.length, Integer::sum);

  @Before
  public void setUp() {
    host = new ReactHost();
    // Twenty track assets, the number of players every load is expected to create.
    assets = ReactHost.addTracks(host.app, 20);
    ShadowAudioTrack.addAudioDataListener(listener);
  }

  @After
  public void tearDown() {
    // The listener list is static in ShadowAudioTrack, so it is removed or it would keep counting
    // in later tests.
    ShadowAudioTrack.removeAudioDataListener(listener);
    // The React instance goes, and the loaded sound and the players' threads with it.
    host.module.invalidate();
    host.idle();
  }

  /**
   * The map a JS caller passes to load: ten stretch values and ten volumes for the twenty assets;
   * extra flags are added by the tests that need them.
   */
  private JavaOnlyMap sound(String code) {
    JavaOnlyArray volumes = new JavaOnlyArray();
    for (double v : VOLUMES) {
      volumes.pushDouble(v);
    }
    return JavaOnlyMap.of(
        "code", code,
        "title", "Title " + code,
        "category", "Category " + code,
        "artwork", "file:///sdcard/Pictures/" + code + ".png",
        "assets", JavaOnlyArray.from(assets),
        "stretchs", JavaOnlyArray.of(1, 1, 1, 1, 1, 1.5, 1.5, 1.5, 1.5, 1.5),
        "volumes", volumes);
  }

  /**
   * Fails the test unless the load promise is already resolved when host.call returns.
   */
  private ReactHost.JsPromise load(JavaOnlyMap sound) {
    ReactHost.JsPromise promise = host.call("load", p -> host.module.load(sound, p));
    assertTrue(promise.resolved);
    return promise;
  }

  private void call(String name, java.util.function.Consumer<com.facebook.react.bridge.Promise> method) {
    assertTrue(name, host.call(name, method).resolved);
  }

  private Object get(String name, java.util.function.Consumer<com.facebook.react.bridge.Promise> method) {
    ReactHost.JsPromise promise = host.call(name, method);
    assertTrue(name, promise.resolved);
    return promise.value;
  }

  private boolean isPlaying() {
    return (Boolean) get("isPlaying", p -> host.module.isPlaying(p));
  }

  /**
   * Events are added from other threads, so the list is read under its lock and a filtered copy is
   * returned.
   */
  private List<ReactHost.Event> events(String name) {
    synchronized (host.events) {
      return host.events.stream().filter(e -> e.name.equals(name)).collect(Collectors.toList());
    }
  }

  /**
   * Checks the condition every 10 ms, idling the host between checks so posted work runs, and
   * fails with the given text after 5 s of wall-clock time.
   */
  private void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue(what, System.currentTimeMillis() < end);
      host.idle();
      sleep(10);
    }
  }

  /**
   * Wraps the checked interruption so the helper can be called inside lambdas.
   */
  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Reads a private field declared on the object's own runtime class; a field inherited from a
   * superclass is not found and fails the test.
   */
  static Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The live players array inside the bound service's pool, so it reflects the current load.
   */
  private Player[] players() {
    return (Player[]) field(field(host.service.get(), "playerPool"), "players");
  }

  private Notification notification() {
    return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(host.service.get().getNotificationId());
  }

  /**
   * Expects twenty loaded StreamPlayers, pair players at their stem's base volume, a foreground
   * notification offering Play, and one loaded event carrying the sound.
   */
  @Test
  public void loadPreparesTwentyStreamPlayersAndShowsTheNotification() {
    load(sound("rain"));

    assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(host.module));
    Player[] players = players();
    assertEquals(20, players.length);
    for (Player player : players) {
      assertTrue(player instanceof StreamPlayer);
      assertTrue(player.isLoaded());
      assertFalse((Boolean) field(player, "lowBatteryConsumption"));
    }
    assertEquals(0.7f, players[2].getVolume(), 1e-4);
    assertEquals(0.7f, players[12].getVolume(), 1e-4);
    Notification notification = notification();
    assertEquals("Title rain", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Category rain", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Play", notification.actions[0].title.toString());
    assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
    ReactHost.Event loaded = events(MediaService.EVENT_SOUND_LOADED).get(0);
    assertEquals("rain", ((ReadableMap) loaded.data).getMap("sound").getString("code"));
  }

  /**
   * With staticLoad and lowBatteryConsumption set, each player is expected to be a StaticPlayer
   * that carries the flag.
   */
  @Test
  public void staticLoadPreparesStaticPlayersWithLowBatteryConsumption() {
    JavaOnlyMap sound = sound("rain");
    sound.putBoolean("staticLoad", true);
    sound.putBoolean("lowBatteryConsumption", true);
    load(sound);

    Player[] players = players();
    assertEquals(20, players.length);
    for (Player player : players) {
      assertTrue(player instanceof StaticPlayer);
      assertTrue(player.isLoaded());
      assertTrue((Boolean) field(player, "lowBatteryConsumption"));
      // The whole decoded sound is written to the static track at load.
      assertTrue(written.getOrDefault((AudioTrack) field(player, "audioTrack"), 0) > 0);
    }
    // Exactly one loaded event, not one per player.
    assertEquals(1, events(MediaService.EVENT_SOUND_LOADED).size());
  }

  /**
   * A play with a 300 ms fade must emit one play event, write audio to all twenty tracks and
   * switch the notification's action to Pause; the stop then switches it back to Play.
   */
  @Test
  public void playAndStopWithFades() {
    load(sound("rain"));
    assertFalse(isPlaying());

    call("play", p -> host.module.play(300.0, p));
    assertEquals(1, events(MediaService.EVENT_PLAY).size());
    await("playing", this::isPlaying);
    Player[] players = players();
    await("audio written to every track", () -> {
      for (Player player : players) {
        if (written.getOrDefault((AudioTrack) field(player, "audioTrack"), 0) == 0) return false;
      }
      return true;
    });
    assertEquals("Pause", notification().actions[0].title.toString());

    fadeOutStopsAndClosesTheShapers();
    assertEquals(1, events(MediaService.EVENT_STOP).size());
    assertEquals("Play", notification().actions[0].title.toString());
  }

  @Test
  public void staticPlayersFadeOutToAStop() {
    JavaOnlyMap sound = sound("rain");
    sound.putBoolean("staticLoad", true);
    load(sound);
    call("play", p -> host.module.play(300.0, p));
    await("playing", this::isPlaying);
    fadeOutStopsAndClosesTheShapers();
  }

  /**
   * Stops with a fade once the fade-in is over (its timer drops the shaper 400 ms after play). A
   * shaper left open would keep the fade's zero volume on the track for the next play. The
   * fade-out is long enough that every player still holds its shaper when they are read, however
   * slowly the 20 stops run; the players are marked stopped before their shapers are dropped.
   */
  private void fadeOutStopsAndClosesTheShapers() {
    // Taken before the stop, so the same instances are checked after they are marked stopped.
    Player[] players = players();
    // 600 ms exceeds the 400 ms timer, so the await below normally passes at once and only covers
    // slow timers.
    sleep(600);
    await("fade-in over", () -> Arrays.stream(players).allMatch(p -> field(p, "volumeShaper") == null));
    // A 2000 ms fade-out, so the shapers read next are still set when the loop runs.
    call("stop", p -> host.module.stop(2000.0, p));
    List<VolumeShaper> shapers = new ArrayList<>();
    for (Player player : players) {
      shapers.add((VolumeShaper) field(player, "volumeShaper"));
    }
    await("stopped after the fade",
        () -> Arrays.stream(players).allMatch(p -> p.isStopped() && field(p, "volumeShaper") == null));
    assertFalse(isPlaying());
    // Each shaper captured during the fade must be closed by now, so applying an operation to it
    // is expected to throw.
    for (VolumeShaper shaper : shapers) {
      assertThrows(IllegalStateException.class, () -> shaper.apply(VolumeShaper.Operation.PLAY));
    }
  }

  /**
   * Setting stem 3 must change players 3 and 13, emit one volume event with the stem and value,
   * and leave the other nine stems at their base values in getVolumes.
   */
  @Test
  public void setVolumeSetsBothPlayersOfThePair() {
    load(sound("rain"));

    call("setVolume", p -> host.module.setVolume(3.0, 0.25, p));
    Player[] players = players();
    await("pair set", () -> Math.abs(players[3].getVolume() - 0.25f) < 1e-4 && Math.abs(players[13].getVolume() - 0.25f) < 1e-4);
    ReactHost.Event event = events(MediaService.EVENT_VOLUME).get(0);
    assertEquals(3, ((ReadableMap) event.data).getInt("stem"));
    assertEquals(0.25, ((ReadableMap) event.data).getDouble("volume"), 1e-6);

    ReadableArray volumes = (ReadableArray) get("getVolumes", p -> host.module.getVolumes(p));
    assertEquals(10, volumes.size());
    for (int stem = 0; stem < 10; stem++) {
      assertEquals(stem == 3 ? 0.25 : VOLUMES[stem], volumes.getDouble(stem), 1e-4);
    }
  }

  /**
   * Expects every animation step to stay within 0.5 to 1.5 times its stem's base volume, clamped
   * to 0.01 and 0.99. For stem 0 at 0.9 that is 0.45 to 0.99, since 1.35 is clamped; stem 9, at 0,
   * must never be animated.
   */
  @Test
  public void animationMovesVolumesWithinTheirBounds() throws InterruptedException {
    load(sound("rain"));
    call("play", p -> host.module.play(0.0, p));
    await("playing", this::isPlaying);
    assertFalse((Boolean) get("isAnimated", p -> host.module.isAnimated(p)));

    call("startAnimation", p -> host.module.startAnimation(500.0, 0.5, 1.5, p));
    assertTrue((Boolean) get("isAnimated", p -> host.module.isAnimated(p)));
    // Forty steps give every animated stem several chances to break its bounds.
    await("animation steps", () -> events(MediaService.EVENT_VOLUME).size() >= 40);
    for (ReactHost.Event event : events(MediaService.EVENT_VOLUME)) {
      int stem = ((ReadableMap) event.data).getInt("stem");
      double volume = ((ReadableMap) event.data).getDouble("volume");
      assertTrue("silent stem animated", VOLUMES[stem] != 0);
      assertTrue(stem + ": " + volume, volume >= Math.max(.01, VOLUMES[stem] * 0.5) - 1e-4);
      assertTrue(stem + ": " + volume, volume <= Math.min(.99, VOLUMES[stem] * 1.5) + 1e-4);
    }

    call("stopAnimation", p -> host.module.stopAnimation(p));
    assertFalse((Boolean) get("isAnimated", p -> host.module.isAnimated(p)));
    // Steps already running when the timers were cancelled still end; then none follow (a running
    // animation adds about 40 a second).
    assertSettles(() -> events(MediaService.EVENT_VOLUME).size(), 1000);
  }

  /**
   * Before any load the getters return false or null and each control rejects with
   * player_not_initialized. A load missing the title and other fields is expected to reject with
   * internal_error, and only a full load sets the code and sound.
   */
  @Test
  public void gettersBeforeAndAfterLoad() {
    assertFalse(isPlaying());
    assertFalse((Boolean) get("isAnimated", p -> host.module.isAnimated(p)));
    assertNull(get("getSound", p -> host.module.getSound(p)));
    assertNull(get("getCode", p -> host.module.getCode(p)));
    // Called without asserting resolution, because each of these promises is expected to reject.
    List<ReactHost.JsPromise> controls = List.of(
        host.call("play", p -> host.module.play(0.0, p)),
        host.call("stop", p -> host.module.stop(0.0, p)),
        host.call("setVolume", p -> host.module.setVolume(0.0, 0.5, p)),
        host.call("getVolumes", p -> host.module.getVolumes(p)),
        host.call("startAnimation", p -> host.module.startAnimation(500.0, 0.5, 1.5, p)),
        host.call("stopAnimation", p -> host.module.stopAnimation(p)),
        host.call("release", p -> host.module.release(p)));
    for (ReactHost.JsPromise control : controls) {
      assertFalse(control.call, control.resolved);
      assertEquals(control.call, "player_not_initialized", control.code);
    }

    ReactHost.JsPromise untitled = host.call("load", p -> host.module.load(JavaOnlyMap.of("code", "rain"), p));
    assertEquals("internal_error", untitled.code);

    load(sound("rain"));
    assertEquals("rain", get("getCode", p -> host.module.getCode(p)));
    ReadableMap sound = (ReadableMap) get("getSound", p -> host.module.getSound(p));
    assertEquals("Title rain", sound.getString("title"));
    assertEquals(20, sound.getArray("assets").size());
  }

  /**
   * A release during a 300 ms fade-out must close every player, stop the animation, shut the play
   * pool, unbind, leave the foreground, remove the notification and emit one released event. A
   * later load must bind a new service instance.
   */
  @Test
  public void releaseClosesPlayersAndStopsTheServiceThenLoadsAgain() {
    load(sound("rain"));
    call("play", p -> host.module.play(0.0, p));
    await("playing", this::isPlaying);
    call("startAnimation", p -> host.module.startAnimation(500.0, 0.5, 1.5, p));
    Player[] players = players();
    MediaService first = host.service.get();
    PlayerPool pool = (PlayerPool) field(first, "playerPool");
    List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    // Player threads report failures only through the default handler, so it is swapped to collect
    // them and restored in finally.
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    try {
      // Released while the fade-out's stop is still pending: it must not reach the released tracks.
      call("stop", p -> host.module.stop(300.0, p));
      call("release", p -> host.module.release(p));
      // Longer than the 300 ms fade, so the pending stop has had time to fire after the release.
      sleep(500);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
    assertTrue(uncaught.toString(), uncaught.isEmpty());
    for (Player player : players) {
      assertFalse(player.isLoaded());
    }
    assertFalse(pool.isAnimated());
    assertTrue(((ThreadPoolExecutor) field(pool, "playThreadPool")).isShutdown());
    assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(host.module));
    assertTrue(shadowOf(first).isForegroundStopped());
    assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(first.getNotificationId()));
    assertEquals(1, events(MediaService.EVENT_SOUND_RELEASED).size());
    assertFalse(isPlaying());

    load(sound("wind"));
    assertNotSame(first, host.service.get());
    assertEquals("wind", get("getCode", p -> host.module.getCode(p)));
    assertEquals(2, events(MediaService.EVENT_SOUND_LOADED).size());
    assertEquals(20, players().length);
  }

  /**
   * A second load without a release is expected to bind a new service and switch the code to wind.
   */
  @Test
  public void loadWhileLoadedReplacesTheSound() {
    load(sound("rain"));
    MediaService first = host.service.get();
    load(sound("wind"));
    assertNotSame(first, host.service.get());
    assertEquals("wind", get("getCode", p -> host.module.getCode(p)));
  }

  /**
   * Calls the service directly after onUnbind to check it can still prepare and play a new sound.
   */
  @Test
  public void serviceBoundAgainPreparesAndPlaysAgain() {
    load(sound("rain"));
    MediaService service = host.service.get();
    service.onUnbind(null);
    service.prepare(new Sound(host.app, Arguments.toBundle(sound("wind"))), false, false, false);
    service.play(0.0);
    await("playing", service::isPlaying);
  }

  /**
   * Invalidating the module, as React teardown does, must unbind it and take the service out of
   * the foreground.
   */
  @Test
  public void reactTeardownReleasesTheService() {
    load(sound("rain"));
    MediaService first = host.service.get();
    host.module.invalidate();
    host.idle();
    assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(host.module));
    assertTrue(shadowOf(first).isForegroundStopped());
    assertNotSame(first, host.service.get());
  }

  /** The older module: a second load replaces the sound, and it goes with its React instance. */
  @Test
  public void olderModuleReplacesTheSoundAndGoesWithReact() {
    // The older module is built on the same React context, so it binds the same kind of service
    // and reports to the same host.
    com.britetec.module.AudioPlayerModule older = new com.britetec.module.AudioPlayerModule(host.reactContext);
    assertTrue(host.call("load", p -> older.load(sound("rain"), p)).resolved);
    MediaService first = host.service.get();
    assertTrue(host.call("load", p -> older.load(sound("wind"), p)).resolved);
    assertNotSame(first, host.service.get());
    assertEquals("wind", host.call("getCode", p -> older.getCode(p)).value);

    MediaService second = host.service.get();
    older.invalidate();
    host.idle();
    assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(older));
    assertTrue(shadowOf(second).isForegroundStopped());
  }

  /**
   * The first notification action is expected to toggle: its PLAY intent, delivered as a start
   * command, starts playback; the rebuilt action then carries PAUSE, which stops it.
   */
  @Test
  public void notificationActionsPlayAndPause() {
    load(sound("rain"));

    Intent play = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
    assertEquals(MediaService.NOTIFICATION_ACTION_PLAY, play.getAction());
    host.service.withIntent(play).startCommand(0, 10);
    await("playing", this::isPlaying);

    Intent pause = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
    assertEquals(MediaService.NOTIFICATION_ACTION_PAUSE, pause.getAction());
    host.service.withIntent(pause).startCommand(0, 11);
    await("stopped", () -> !isPlaying());
  }

  /**
   * Without keepSound, removing the task must stop the sound and have the service stop itself.
   */
  @Test
  public void taskRemovedStopsTheSoundUnlessKept() {
    load(sound("rain"));
    call("play", p -> host.module.play(0.0, p));
    await("playing", this::isPlaying);
    host.service.get().onTaskRemoved(null);
    await("stopped", () -> !isPlaying());
    assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
  }

  /**
   * With keepSound set, removing the task must leave the sound playing and the service running.
   */
  @Test
  public void keepSoundKeepsPlayingWhenTheTaskIsRemoved() {
    JavaOnlyMap sound = sound("rain");
    sound.putBoolean("keepSound", true);
    load(sound);
    call("play", p -> host.module.play(0.0, p));
    await("playing", this::isPlaying);
    host.service.get().onTaskRemoved(null);
    host.idle();
    assertTrue(isPlaying());
    assertFalse(shadowOf(host.service.get()).isStoppedBySelf());
  }
}
