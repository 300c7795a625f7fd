/*
 * Robolectric tests that create AndroidAudioService and then drive it only through the default
 * EventBus, broadcasts, alarms and notification clicks, checking the player's state, equaliser,
 * wake lock, foreground notification and alarms. setUp resets the realm, writes a package for
 * generator abc, stores the generator and a second preset p2, registers the test to record every
 * event, and creates the service; tearDown destroys it unless a test already did. The service
 * handles events one at a time, so snapshot also serves as a barrier for everything posted before
 * it. player reads the current player from the service's private audioServiceImpl field by
 * reflection, and waitForState polls it.
 */
package com.dorrifen.dorrifen.service.audio;

import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.assertSettles;
import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.resetRealm;
import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.waitFor;
import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.writePackage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrifen.dorrifen.R;
import com.dorrifen.dorrifen.event.AnimateEvent;
import com.dorrifen.dorrifen.event.AnimateMode;
import com.dorrifen.dorrifen.event.AnimateRandomChosenEvent;
import com.dorrifen.dorrifen.event.AudioStateNeededEvent;
import com.dorrifen.dorrifen.event.DemoStartedEvent;
import com.dorrifen.dorrifen.event.GeneratorPlayerStateEvent;
import com.dorrifen.dorrifen.event.PlayCurrentlySelectedGeneratorEvent;
import com.dorrifen.dorrifen.event.PlayerSnapshotEvent;
import com.dorrifen.dorrifen.event.SetSingleGainEvent;
import com.dorrifen.dorrifen.event.StopGeneratorEvent;
import com.dorrifen.dorrifen.event.SwitchPlayerEvent;
import com.dorrifen.dorrifen.event.TimerStateEvent;
import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;
import com.dorrifen.dorrifen.receiver.NotificationButtonReceiver;
import com.dorrifen.dorrifen.service.RealmProvider;
import com.dorrifen.dorrifen.service.audio.api.AudioManager;
import com.dorrifen.dorrifen.service.audio.api.GeneratorPlayer;
import com.dorrifen.dorrifen.service.audio.api.Player;
import com.dorrifen.dorrifen.service.audio.api.PlayerState;
import com.dorrifen.dorrifen.service.audio.api.TimerAction;
import com.dorrifen.dorrifen.service.audio.superpowered.DemoPlayerImpl;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Playback, each case run from the service as the app starts it, through EventBus. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAudioServiceTest {
    /**
     * The default preset's ten gains, unlike OTHER_EQ in every band but the middle one, so an
     * assertion tells which preset was applied.
     */
    private static final float[] DEFAULT_EQ = {.1f, .2f, .3f, .4f, .5f, .6f, .7f, .8f, .9f, 1f};
    private static final float[] OTHER_EQ = {.9f, .8f, .7f, .6f, .5f, .4f, .3f, .2f, .1f, 0f};

    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Application app;
    private Generator gen;
    private Preset other;
    private ServiceController<AndroidAudioService> controller;
    private AndroidAudioService service;

    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        resetRealm();
        app = RuntimeEnvironment.getApplication();
        writePackage(app.getFilesDir(), "abc", "a,100\nb,50\n", 150);
        Preset preset = new Preset();
        preset.setGuid("p1");
        // Cloned so the stored presets do not share arrays with the constants the assertions
        // compare against.
        preset.setEqualizer(DEFAULT_EQ.clone());
        other = new Preset();
        other.setGuid("p2");
        other.setEqualizer(OTHER_EQ.clone());
        gen = new Generator();
        gen.setCode("abc");
        gen.setTitle("Rain");
        gen.setDefaultPreset(preset);
        // Two values each, one per entry of the package written above, a and b.
        gen.setStretches("1,1");
        gen.setSyncGroups("0,0");
        // No file is written at this path; the demo test registers media info for it with
        // ShadowMediaPlayer instead.
        gen.setDemo(new File(app.getFilesDir(), "abc/demo.mp3").getPath());
        Realm realm = RealmProvider.provideRealm();
        realm.beginTransaction();
        realm.copyToRealm(gen);
        realm.copyToRealm(other);
        realm.commitTransaction();
        // Registered before the service is created, so events it posts while starting are recorded
        // too.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildService(AndroidAudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void playStopAndResumeAGenerator() throws Exception {
        // A null preset applies the generator's default p1, so the player's equaliser must equal
        // DEFAULT_EQ.
        post(new SwitchPlayerEvent(gen, null, true, false));
        waitForState(PlayerState.Playing);
        assertArrayEquals(DEFAULT_EQ, generatorPlayer().getEqualiser(), 0f);
        waitFor(this::inForeground);
        assertEquals("Playing: Rain", shownText());
        post(new PlayCurrentlySelectedGeneratorEvent("abc")); // takes the wake lock a second time

        post(new StopGeneratorEvent());
        waitForState(PlayerState.Stopped);
        // A single stop leaves the lock unheld even after it was taken twice above.
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor(() -> shadowOf(service).isForegroundStopped());
        // The stop also resets animation and timer by posting the shared AnimateEvent.NONE and
        // TimerStateEvent.CLEAR instances.
        assertTrue(events.contains(AnimateEvent.NONE));
        assertTrue(events.contains(TimerStateEvent.CLEAR));

        // Resuming by code plays the player already installed, without another SwitchPlayerEvent.
        post(new PlayCurrentlySelectedGeneratorEvent("abc"));
        waitForState(PlayerState.Playing);
        waitFor(this::inForeground);
    }

    @Test
    public void switchWithoutStartingInstallsWithoutPlaying() throws Exception {
        // With startPlaying false the player is installed Stopped with p2's gains, and no
        // notification, foreground state or wake lock follows.
        post(new SwitchPlayerEvent(gen, other, false, false));
        waitForState(PlayerState.Stopped);
        assertArrayEquals(OTHER_EQ, snapshot().getEqualiser(), 0f);
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        post(new SwitchPlayerEvent(gen, null, false, false)); // already installed: no loading races it
        post(new PlayCurrentlySelectedGeneratorEvent("abc"));
        waitForState(PlayerState.Playing);
        waitFor(this::inForeground);
        assertEquals("Playing: Rain", shownText());
    }

    @Test
    public void demoPlaysThroughMediaPlayerUntilItCompletes() throws Exception {
        // Robolectric's MediaPlayer needs media info for the data source; a 1000 ms duration lets
        // the test reach completion by advancing the main looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gen.getDemo()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        post(new SwitchPlayerEvent(gen, null, true, true));
        waitFor(() -> has(DemoStartedEvent.class));
        assertEquals(PlayerState.Playing, player().getState());
        // The clock has not moved yet, so nothing has completed or stopped.
        assertFalse(has(StopGeneratorEvent.class));

        // Advancing by the whole duration completes playback, which stops the player and posts
        // StopGeneratorEvent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(PlayerState.Stopped, player().getState());
        assertTrue(has(StopGeneratorEvent.class));
        snapshot(); // the stop's handler has run

        // The service's end disposes the demo, which releases its MediaPlayer.
        Field media = DemoPlayerImpl.class.getDeclaredField("player");
        // The MediaPlayer is read before the service is destroyed, while player() can still reach
        // the demo through the service.
        media.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) media.get(player());
        controller.destroy();
        // Set to null so tearDown does not destroy the service a second time.
        controller = null;
        // END is the state a MediaPlayer reaches once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void notificationButtonStopsAndPlays() throws Exception {
        post(new SwitchPlayerEvent(gen, null, true, false));
        waitForState(PlayerState.Playing);
        waitFor(this::inForeground);
        // The notification's RemoteViews are inflated once and the same button is clicked twice,
        // first stopping and then playing.
        View shown = shownView();

        shown.findViewById(R.id.notification_button).performClick();
        // The click's broadcast is handled on the main looper, so the looper is idled before
        // waiting on the state.
        shadowOf(Looper.getMainLooper()).idle();
        waitForState(PlayerState.Stopped);

        shown.findViewById(R.id.notification_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForState(PlayerState.Playing);
    }

    @Test
    public void gainSnapshotAndAnimation() throws Exception {
        // Before any switch there is no generator player, so the answer is the shared NONE
        // instance itself.
        assertSame(PlayerSnapshotEvent.NONE, snapshot());
        post(new SwitchPlayerEvent(gen, other, false, false));
        waitForState(PlayerState.Stopped);

        post(new SetSingleGainEvent(2, .05f));
        // Only band 2 changes; the snapshot below expects the other nine to keep p2's gains.
        waitFor(() -> generatorPlayer().getSingleGain(2) == .05f);

        // A Stop one minute ahead on an already stopped player is still kept, and the snapshot
        // returns this same instance.
        TimerStateEvent timer = new TimerStateEvent(TimerAction.Stop, System.currentTimeMillis() + 60_000, "abc");
        post(timer);
        PlayerSnapshotEvent snapshot = snapshot();
        float[] expected = OTHER_EQ.clone();
        expected[2] = .05f;
        assertEquals("abc", snapshot.getCode());
        assertEquals(PlayerState.Stopped, snapshot.getState());
        assertSame(AnimateEvent.NONE, snapshot.getAnimate());
        assertSame(timer, snapshot.getTimer());
        assertArrayEquals(expected, snapshot.getEqualiser(), 0f);
        assertEquals("p2", snapshot.getPresetGuid());

        AnimateEvent animate = new AnimateEvent(AnimateMode.ANIMATE, .1f);
        post(animate);
        waitFor(() -> has(AnimateRandomChosenEvent.class));
        // Once a random choice is posted, the animation moves the gains away from the values
        // checked above.
        waitFor(() -> !Arrays.equals(expected, generatorPlayer().getEqualiser()));
        assertSame(animate, snapshot().getAnimate());

        post(AnimateEvent.NONE);
        assertSame(AnimateEvent.NONE, snapshot().getAnimate()); // handlers run in order: NONE is handled
        assertSettles(() -> generatorPlayer().getEqualiser(), 200); // a running animation steps every 100 ms
    }

    @Test
    public void timerAlarmStartsAndStopsTheGenerator() throws Exception {
        post(new SwitchPlayerEvent(gen, null, false, false));
        waitForState(PlayerState.Stopped);
        // One minute ahead keeps the alarm pending; the test fires it by hand rather than by
        // waiting.
        long at = System.currentTimeMillis() + 60_000;

        post(new TimerStateEvent(TimerAction.Start, at, "abc"));
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm start = alarms().peekNextScheduledAlarm();
        // The alarm is set for the exact wall-clock time given, as RTC_WAKEUP so it wakes the
        // device.
        assertEquals(at, start.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, start.type);
        post(new GeneratorPlayerStateEvent("abc", PlayerState.Stopped, "abc", 1)); // the stopped player's state event
        waitFor(this::inForeground); // kept there by the pending Start alarm
        // Sending the PendingIntent delivers the start broadcast, whose data URI ends in the code
        // that AlarmStartBroadcastReceiver posts as PlayCurrentlySelectedGeneratorEvent.
        start.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        waitForState(PlayerState.Playing);

        post(new TimerStateEvent(TimerAction.Stop, at, "abc"));
        // The Stop timer replaces the Start alarm: exactly one alarm remains, and its operation is
        // not the start's.
        waitFor(() -> alarms().getScheduledAlarms().size() == 1
                && alarms().peekNextScheduledAlarm().operation != start.operation);
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        waitForState(PlayerState.Stopped);
        waitFor(() -> alarms().peekNextScheduledAlarm() == null); // the stop clears the timer
        waitFor(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void headsetUnplugStopsPlaybackAndTheForeground() throws Exception {
        post(new SwitchPlayerEvent(gen, null, true, false));
        waitForState(PlayerState.Playing);
        waitFor(this::inForeground);
        snapshot(); // the switch's handler has taken the wake lock

        // Unplug with microphone 1 leaves playback running; the same broadcast with microphone 0
        // below stops it.
        app.sendBroadcast(headsetPlug(0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.Playing, player().getState());

        app.sendBroadcast(headsetPlug(0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.Stopped, player().getState());
        // That unplug also releases the wake lock the switch took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void packageThatDoesNotFitIsAnErrorTheButtonIgnores() throws Exception {
        // writePackage gets 149 where setUp gave 150, and with this package the switch ends in
        // PlayerState.Error.
        writePackage(app.getFilesDir(), "abc", "a,100\nb,50\n", 149);
        post(new SwitchPlayerEvent(gen, null, false, false));
        waitForState(PlayerState.Error);

        // On an Error player the button's broadcast neither stops it, posts StopGeneratorEvent nor
        // takes the wake lock.
        app.sendBroadcast(new Intent(app, NotificationButtonReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.Error, snapshot().getState());
        assertFalse(has(StopGeneratorEvent.class));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    private boolean has(Class<?> type) {
        return events.stream().anyMatch(type::isInstance);
    }

    /** Asks for a snapshot; handlers run one at a time, so every event posted before is handled. */
    private PlayerSnapshotEvent snapshot() throws InterruptedException {
        // Only events after this index count, so an earlier snapshot in the list is never taken as
        // this answer.
        int from = events.size();
        post(new AudioStateNeededEvent());
        // stream() reads a snapshot of the list, which other threads keep adding to.
        waitFor(() -> events.stream().skip(from).anyMatch(PlayerSnapshotEvent.class::isInstance));
        return (PlayerSnapshotEvent) events.stream().skip(from)
                .filter(PlayerSnapshotEvent.class::isInstance).findFirst().get();
    }

    private Player player() {
        try {
            // audioServiceImpl is a private AudioManager field of the service; a missing field
            // becomes an AssertionError that fails the test.
            Field engine = AndroidAudioService.class.getDeclaredField("audioServiceImpl");
            engine.setAccessible(true);
            return ((AudioManager) engine.get(service)).getCurrentPlayer();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private GeneratorPlayer generatorPlayer() {
        return player().getGeneratorPlayer();
    }

    private void waitForState(PlayerState state) throws InterruptedException {
        // player() may be null before the first switch, so it is checked before its state while
        // waitFor keeps polling.
        waitFor(() -> player() != null && player().getState() == state);
    }

    /** startForeground marks the service before it posts the notification. */
    private boolean inForeground() {
        // All three must hold: the service has not left the foreground, a foreground notification
        // was given, and exactly one notification is shown.
        return !shadowOf(service).isForegroundStopped() && shadowOf(service).getLastForegroundNotification() != null
                && shadowOf(notifications()).size() == 1;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private View shownView() {
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        // apply inflates the RemoteViews into real views the test can search and click.
        return shown.get(0).contentView.apply(app, null);
    }

    private String shownText() {
        return ((TextView) shownView().findViewById(R.id.notification_content)).getText().toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static Intent headsetPlug(int state, int microphone) {
        // The extras ACTION_HEADSET_PLUG carries: state, and microphone for whether the headset
        // has one.
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone);
    }
}
