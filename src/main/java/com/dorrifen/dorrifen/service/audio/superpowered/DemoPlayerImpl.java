/*
 * Plays a generator's demo track through Android's MediaPlayer, keeping its own PlayerState
 * alongside it. play() sets the data source, prepares synchronously and starts. Listeners move the
 * state to Error on a player error, and to Stopped on completion, when they also reset the
 * MediaPlayer and post StopGeneratorEvent. The listeners and play() synchronise on one lock; stop
 * and dispose do not. It has no equaliser, preset or alarm of its own, so those members return
 * null or false, or do nothing.
 */
package com.dorrifen.dorrifen.service.audio.superpowered;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.dorrifen.dorrifen.event.DemoStartedEvent;
import com.dorrifen.dorrifen.event.StopGeneratorEvent;
import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.GeneratorModel;
import com.dorrifen.dorrifen.model.Preset;
import com.dorrifen.dorrifen.service.audio.api.DemoPlayer;
import com.dorrifen.dorrifen.service.audio.api.GeneratorPlayer;
import com.dorrifen.dorrifen.service.audio.api.PlayerState;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class DemoPlayerImpl implements DemoPlayer {
    public final static String TAG = "MN.DP";
    private final Object lock = new Object();
    private final Generator generator;
    private final String code;
    private final MediaPlayer player;
    /**
     * Set when Playing is requested while the state is Loading; onPrepared starts the player only
     * while it is true.
     */
    private boolean latchPlay;
    private PlayerState state;
    private double loadingProgress;

    public DemoPlayerImpl(Generator gen) {
        this.generator = gen;

        this.code = gen.getCode();
        this.latchPlay = false;

        // The MediaPlayer is not created yet, which is allowed here because switchState touches no
        // MediaPlayer call for Loading. Loading as the first state makes the first play() latch
        // instead of calling start.
        switchState(PlayerState.Loading);
        setLoadingProgress(0);

        player = new MediaPlayer();
        player.setLooping(false); // Set looping
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        /* Listen for errors */
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                synchronized (lock) {
                    Log.e("Demo", String.format("Error for demo of %s, state was %s, 'what' is %s", generator.getCode(), state, what));
                    switchState(PlayerState.Error);
                    // Returning true tells MediaPlayer the error was handled, so it does not also
                    // call the completion listener.
                    return true; // true if error is handled
                }
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                synchronized (lock) {
                    if (latchPlay) {
                        mediaPlayer.start();
                        switchState(PlayerState.Playing);
                    }
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                synchronized (lock) {
                    // Skipped when the demo is already in Error, Dying or Dead, so no event is
                    // posted for those.
                    if (state.canStop()) {
                        switchState(PlayerState.Stopped);
                        // reset returns the MediaPlayer to its idle state, where a data source can
                        // be set again by a later play().
                        mediaPlayer.reset();
                        EventBus.getDefault().post(new StopGeneratorEvent());
                    }
                }
            }
        });
    }

    /**
     * Moves the internal state and drives the MediaPlayer only for Playing and Stopping. Playing
     * during Loading only latches; otherwise it starts the player unless it is already playing.
     * Stopping stops the player and records Stopped directly, so Stopping is never stored. Other
     * states are stored without touching the MediaPlayer.
     */
    private void switchState(PlayerState desiredState) {
        Log.d(TAG, "Switch State : " + state + " to " + desiredState);
        switch (desiredState) {
            case Playing:
                if (state == PlayerState.Loading) {
                    latchPlay = true;
                } else {
                    if (!player.isPlaying())
                        player.start();
                }
                break;
            case Stopping:
                player.stop();
                state = PlayerState.Stopped;
                return;
        }
        state = desiredState;
    }

    @Override
    public GeneratorPlayer getGeneratorPlayer() {
        return null;
    }

    @Override
    public PlayerState getState() {
        return state;
    }

    @Override
    public void play() {
        synchronized (lock) {
            // The state is switched before the data source is set. An IOException is printed and
            // not rethrown, and leaves the player in Error.
            switchState(PlayerState.Playing);

            try {
                player.setDataSource(GeneratorModel.getDemo(generator));
                // prepare() blocks until the source is ready, so start() can follow directly on
                // this thread.
                player.prepare();
                player.start();
                // Posted only when setDataSource, prepare and start all returned without an
                // IOException.
                EventBus.getDefault().post(new DemoStartedEvent());
            } catch (IOException e) {
                e.printStackTrace();
                switchState(PlayerState.Error);
            }
        }
    }

    @Override
    public void stop() {
        // Once Stopped, a repeat call does nothing; from any other state, switchState calls
        // MediaPlayer.stop and records Stopped.
        if (state != PlayerState.Stopped) {
            switchState(PlayerState.Stopping);
        }

    }

    @Override
    public double getLoadingProgress() {
        return loadingProgress;
    }

    private void setLoadingProgress(double ratio) {
        // Clamps to the range 0..1, for example 1.3 becomes 1 and -0.2 becomes 0.
        this.loadingProgress = Math.max(0, Math.min(1, ratio));
    }

    @Override
    public Generator getGenerator() {
        return generator;
    }

    @Override
    public void dispose() {
        // Sets the state to Dead and releases the MediaPlayer.
        switchState(PlayerState.Dead);
        player.release();
    }

    @Override
    public boolean hasScheduledAlarm() {
        // Demo playback never holds an alarm.
        return false;
    }

    @Override
    public void init(float[] equalizer) {
        //NOOP this has no practical value here.
    }

    @Override
    public String getGeneratorCode() {
        return code;
    }

    @Override
    public Preset getPreset() {
        return null;
    }
}
