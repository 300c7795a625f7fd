/*
 * Hosts the audio engine as an Android service and drives it from event-bus messages that switch,
 * play, stop, animate and time generators, while keeping an ongoing notification and foreground
 * status in step with the current player. onCreate builds the engine on a worker thread and blocks
 * until it finishes, then the background-thread handlers act on the engine's current player.
 * Playing acquires a partial wake lock and stopping releases it. The notification is rebuilt when
 * a generator is installed or a player-state event names a different generator code, and
 * updateRunMode moves the service into or out of the foreground.
 */
package com.dorrifen.dorrifen.service.audio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorrifen.dorrifen.R;
import com.dorrifen.dorrifen.activity.MixerActivity;
import com.dorrifen.dorrifen.event.AnimateEvent;
import com.dorrifen.dorrifen.event.AnimateMode;
import com.dorrifen.dorrifen.event.AudioServiceStartUpEvent;
import com.dorrifen.dorrifen.event.AudioStateNeededEvent;
import com.dorrifen.dorrifen.event.GeneratorPlayerStateEvent;
import com.dorrifen.dorrifen.event.NotificationButtonEvent;
import com.dorrifen.dorrifen.event.PlayCurrentlySelectedGeneratorEvent;
import com.dorrifen.dorrifen.event.PlayerSnapshotEvent;
import com.dorrifen.dorrifen.event.SetSingleGainEvent;
import com.dorrifen.dorrifen.event.StopGeneratorEvent;
import com.dorrifen.dorrifen.event.SwitchPlayerEvent;
import com.dorrifen.dorrifen.event.TimerStateEvent;
import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;
import com.dorrifen.dorrifen.receiver.NotificationButtonReceiver;
import com.dorrifen.dorrifen.service.Animator;
import com.dorrifen.dorrifen.service.RealmProvider;
import com.dorrifen.dorrifen.service.audio.api.AudioManagerBase;
import com.dorrifen.dorrifen.service.audio.api.GeneratorPlayer;
import com.dorrifen.dorrifen.service.audio.api.Player;
import com.dorrifen.dorrifen.service.audio.api.PlayerState;
import com.dorrifen.dorrifen.service.audio.api.TimerAction;
import com.dorrifen.dorrifen.service.audio.superpowered.SuperPoweredAudioManager;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

import java.util.Date;

public class AndroidAudioService extends Service {

	/**
	 * Notification id shared by startForeground, notify and cancel, so each of them acts on the
	 * same single notification.
	 */
	private static final int ID = 2;
	private final String TAG = "MN.Audio";
	public static final String PLAYBACK_WAKE_LOCK = "PlaybackWakeLock";

	/**
	 * Kept so state snapshots can report the current timer and animation; both are reset when the
	 * service switches to a different generator.
	 */
	private TimerStateEvent timerEvent = TimerStateEvent.CLEAR;
	private AnimateEvent animate = AnimateEvent.NONE;

	private EventBus bus = EventBus.getDefault();
	private AudioManagerBase audioServiceImpl;
	private Animator animator;

	private BroadcastReceiver headsetReceiver;
	private IntentFilter headphonesFilter;

	private NotificationManager notificationManager;
	private Notification notification;

	/**
	 * Code of the generator the notification was last built for; a player-state event for the same
	 * code skips the rebuild.
	 */
	private String lastNotifiedGeneratorId;

    /**
     * Kept after buildNotification so updateNotification can swap the button icon and re-post
     * without rebuilding everything.
     */
    private RemoteViews contentView;
    private NotificationCompat.Builder builder;
	private Thread thread;
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate() {
		// The caller holds this monitor until wait() releases it, and the worker needs the same
		// monitor before it can notify, so the notify cannot arrive before the wait starts.
		final Object lock = new Object();
		synchronized (lock) {
            bus.register(this);
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
                        try {
							init();
                            bus.post(new AudioServiceStartUpEvent());
                        }catch (Exception e){
                            Log.e(TAG, "Error creating engine", e);
                            return;
                        }
                        finally {
                            lock.notify();
                        }
                    }
				}
			});
			thread.start();
			try {
				lock.wait();
			} catch (InterruptedException e) {
				Log.e(TAG, "Error waiting", e);
			}
			Log.d(TAG, "Service started");
		}
		// The lazy getter returns the same receiver instance later, which onDestroy needs for
		// unregisterReceiver.
		registerReceiver(getHeadsetReceiver(), getHeadphonesFilter());
	}

	@Override
	public void onDestroy() {
		end();
		unregisterReceiver(getHeadsetReceiver());
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Cancels the notification, disposes the current player and releases the wake lock before the
	 * service stops itself.
	 */
	private void end() {
		getNotificationManager().cancel(ID);
		if (audioServiceImpl != null) {
			Player player = audioServiceImpl.getCurrentPlayer();
			if (player != null) {
				player.dispose();
			}
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		thread.interrupt();
		stopSelf();
	}

	private void init() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PLAYBACK_WAKE_LOCK);
		// One release undoes any number of plays.
		wakeLock.setReferenceCounted(false);

		// Both stay null below Android 4.2, or when the platform reports no value, and then take
		// the defaults of 44100 Hz and 512 frames per buffer.
		String sampleRateString = null;
		String bufferSizeString = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			bufferSizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		}
		if (sampleRateString == null) {
			sampleRateString = "44100";
		}
		if (bufferSizeString == null) {
			bufferSizeString = "512";
		}

		AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);

		// parseInt throws on a non-numeric property value; that exception reaches the worker's
		// catch, which logs it and skips the startup event.
		audioServiceImpl = new SuperPoweredAudioManager(
				am,
				Integer.parseInt(sampleRateString),
				Integer.parseInt(bufferSizeString));
	}

    // EVENT HANDLERS

    public void onEventBackgroundThread(SetSingleGainEvent event) {
		audioServiceImpl.setSingleGain(event.getChannel(), event.getGain());
	}

	public void onEventBackgroundThread(AnimateEvent event) {
		// Any running animator is stopped first and the stored animate event replaced; a new one
		// starts only for ANIMATE.
		stopAnimator();
		animate = event;
		if (event.getMode().equals(AnimateMode.ANIMATE)) {
			animator = new Animator(audioServiceImpl, event.getSpeed());
			animator.start();
		}
	}

	/**
	 * Replies with PlayerSnapshotEvent.NONE when there is no player or no generator player; the
	 * preset guid is null when no preset is set.
	 */
	public void onEventBackgroundThread(AudioStateNeededEvent event) {
		Player player = audioServiceImpl.getCurrentPlayer();
		PlayerSnapshotEvent evt = PlayerSnapshotEvent.NONE;
		if (player != null) {
			GeneratorPlayer generatorPlayer = player.getGeneratorPlayer();
			if (generatorPlayer != null) {
				Preset preset = generatorPlayer.getPreset();
				evt = new PlayerSnapshotEvent(
						player.getGeneratorCode(),
                        player.getState(),
						animate,
                        timerEvent,
						generatorPlayer.getEqualiser(),
						preset != null ? preset.getGuid() : null
				);
			}
		}
		bus.post(evt);
	}

	public void onEventBackgroundThread(GeneratorPlayerStateEvent playerStateEvent) {
        String genCode = playerStateEvent.getGenerator();
        // StringUtils.equals treats two nulls as equal, so only a change of generator code
        // rebuilds the notification.
        if(!StringUtils.equals(genCode, lastNotifiedGeneratorId)) {
            buildNotification(RealmProvider.provideRealmDAO().getGeneratorByCode(genCode));
        }

		// Runs for every state event, so the foreground status follows each change between playing
		// and stopped.
		updateRunMode();
	}

	public void onEventBackgroundThread(StopGeneratorEvent event) {
		// These go back onto the bus, so this service's own handlers also receive them, stopping
		// the animator and passing a cleared timer to the engine; the bus delivers them on
		// background threads, independently of the stopPlayer call below.
		bus.post(AnimateEvent.NONE);
		bus.post(TimerStateEvent.CLEAR);
		stopPlayer();
	}

	public void onEventBackgroundThread(PlayCurrentlySelectedGeneratorEvent event) {
		startPlayer();
	}

	/**
	 * Toggles playback from the notification button; states other than Playing and Stopped are
	 * ignored. Stopping goes through StopGeneratorEvent, so animation and timer are cleared as
	 * well.
	 */
	public void onEventBackgroundThread(NotificationButtonEvent event) {
		Player player = getPlayer();
		if (player != null) {
			PlayerState state = player.getState();
			if (state == PlayerState.Playing) {
				bus.post(new StopGeneratorEvent());
			} else if (state == PlayerState.Stopped) {
				startPlayer();
			}
		}
	}

	public void onEventBackgroundThread(TimerStateEvent event) {
		this.timerEvent = event;
		audioServiceImpl.scheduleTimer(event.getAction(), event.getAt(), event.getGeneratorCode());
		// The player keeps the pending alarm, so that a stopped player with one stays in the foreground.
		Player player = getPlayer();
		if (player != null && player.getGeneratorPlayer() != null) {
			// Maps the bus action to the player's own: Start becomes StartPlayScheduledAt, Stop
			// becomes StopPlayScheduledAt, any other action None, with the time taken from the
			// event's milliseconds.
			player.getGeneratorPlayer().setTimer(event.getAction() == TimerAction.Start ? GeneratorPlayer.TimerAction.StartPlayScheduledAt
					: event.getAction() == TimerAction.Stop ? GeneratorPlayer.TimerAction.StopPlayScheduledAt
					: GeneratorPlayer.TimerAction.None, new Date(event.getAt()));
		}
	}

	public void onEventBackgroundThread(SwitchPlayerEvent event) {
		// The old notification is removed before switching; only a non-demo switch builds a new
		// one.
		getNotificationManager().cancel(ID);

		Player currentPlayer = audioServiceImpl.getCurrentPlayer();
		// Switching to the same generator keeps the running animation and timer; a different one
		// resets both.
		if(currentPlayer!=null && !currentPlayer.getGenerator().equals(event.getGenerator())){
			this.animate = AnimateEvent.NONE;
			this.timerEvent = TimerStateEvent.CLEAR;
			stopAnimator();
		}

		if (event.isDemo()) {
			audioServiceImpl.installDemoPlayer(event.getGenerator());
		} else {
			audioServiceImpl.installGeneratorPlayer(event.getGenerator(), event.getPreset());
			buildNotification(event.getGenerator());
		}
		// A non-demo switch without start-playing installs the player and does not play; its
		// notification is shown once it plays.
		if (!event.isDemo() && !event.isStartPlaying()) {
			return;
		}
		// A demo switch builds no notification, so this holds whatever was last built, or null if
		// none was, in which case the service is not made foreground here.
		if(notification!=null) {
			startForeground(ID, notification);
		}
		startPlayer();
	}

	private void stopAnimator() {
		if (animator != null) {
			animator.interrupt();
		}
	}

	/**
	 * The wake lock is released only when a player exists; with no player, nothing is stopped and
	 * the lock stays as it was.
	 */
	private void stopPlayer() {
		stopAnimator();
		Player player = getPlayer();
		if (player != null) {
			player.stop();
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	@Nullable
	private Player getPlayer() {
		return audioServiceImpl.getCurrentPlayer();
	}

	/**
	 * Does nothing until buildNotification has run once, because both contentView and builder are
	 * still null.
	 */
	private void updateNotification(int resId) {
        if(contentView != null ) {
            contentView.setInt(R.id.notification_button, "setImageResource", resId);
            if(builder != null) {
                getNotificationManager().notify(ID, builder.build());
            }
        }
	}

	/**
	 * Outline icons below Lollipop, filled icons from Lollipop on; getPauseButton follows the same
	 * rule.
	 */
	private int getPlayButton() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_stat_av_play_circle_outline : R.drawable.ic_stat_av_play_circle_fill;
	}

	private void startPlayer() {
		Player player = getPlayer();
		if (player != null) {
			player.play();
			updateNotification(getPauseButton());
			// The lock is not reference counted, so repeated plays still leave a single hold that
			// one release clears.
			wakeLock.acquire();
		}
	}

	private int getPauseButton() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_stat_av_pause_circle_outline : R.drawable.ic_stat_av_pause_circle_fill;
	}

	/**
	 * A player with a scheduled alarm keeps the service running even while stopped; for example, a
	 * stopped player waiting on a start timer returns true. Without an alarm, any state other than
	 * Stopped counts as running.
	 */
	private boolean serviceShouldRun() {
		Player player = getPlayer();
		if (player == null) {
			return false;
		}
		if (player.hasScheduledAlarm()) {
			return true;
		}
		PlayerState state = player.getState();
		return state != PlayerState.Stopped;
	}

	private void updateRunMode() {
		if (serviceShouldRun()) {
			startForeground(ID, notification);
		} else {
			// Passing true also removes the notification that was attached to the foreground
			// state.
			stopForeground(true);
		}
	}

    /**
     * The button starts with the pause icon, as the notification is shown for a generator that is
     * playing or about to play.
     */
    private void buildNotification(Generator generator) {
        String code = generator.getCode();
        lastNotifiedGeneratorId = code;

		contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.notification_icon, R.mipmap.ic_launcher);
        contentView.setTextViewText(R.id.notification_title, getResources().getString(R.string.app_name));
        String name = getGeneratorName(generator);
        contentView.setTextViewText(R.id.notification_content, "Playing: " + name);
		contentView.setInt(R.id.notification_button, "setImageResource", getPauseButton());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Clears the button background before Lollipop.
            contentView.setInt(R.id.notification_button, "setBackgroundColor", Color.TRANSPARENT);
		}

		Intent resultIntent = new Intent(this, MixerActivity.class);
		resultIntent.putExtra("generatorCode", code);

		// Request codes 2 and 1 keep the activity and broadcast pending intents apart.
		// FLAG_UPDATE_CURRENT replaces the extras, so tapping the notification opens the mixer
		// with the latest generator code.
		PendingIntent pendingResultIntent = PendingIntent.getActivity(this, 2, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent playPauseAction = new Intent(this, NotificationButtonReceiver.class);
		PendingIntent pendingPlayPauseAction = PendingIntent.getBroadcast(this, 1, playPauseAction, PendingIntent.FLAG_UPDATE_CURRENT);

		contentView.setOnClickPendingIntent(R.id.notification_button, pendingPlayPauseAction);

        builder = new NotificationCompat.Builder(this)
				.setSmallIcon(getNotificationIcon())
				.setAutoCancel(false)
				.setOngoing(true)
				.setContentIntent(pendingResultIntent)
                .setContent(contentView)
        ;
        notification = builder.build();
    }

    private String getGeneratorName(Generator generator) {
        String name ;
        // isNotEmpty is false for both null and empty titles, so either case falls back to the
        // text "unnamed".
        if (StringUtils.isNotEmpty(generator.getTitle())) {
            name = generator.getTitle();
        } else {
            name = "unnamed";
        }
        return name;
    }

    private int getNotificationIcon() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.mipmap.ic_4_channels;
	}

	/**
	 * Looked up once and cached; later calls return the same manager.
	 */
	private NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	private IntentFilter getHeadphonesFilter() {
		if (headphonesFilter == null) {
			headphonesFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		}
		return headphonesFilter;
	}

	private BroadcastReceiver getHeadsetReceiver() {
		if (headsetReceiver == null) {
			headsetReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

						// Broadcasts whose microphone extra is 1 are ignored entirely.
						if (intent.getIntExtra("microphone", -1) == 1) {
							return;
						}

						int state = intent.getIntExtra("state", -1);
						// State 0 means the headset was unplugged; a missing extra yields -1 and
						// changes nothing. Only a player that is currently Playing is stopped.
						if (state == 0) {
							if (audioServiceImpl != null) {
								Player player = audioServiceImpl.getCurrentPlayer();
								if (player != null) {
									PlayerState playerState = player.getState();
									if (playerState == PlayerState.Playing) {
										stopPlayer();
									}
								}
							}
						}
					}
				}
			};
		}
		return headsetReceiver;
	}
}
