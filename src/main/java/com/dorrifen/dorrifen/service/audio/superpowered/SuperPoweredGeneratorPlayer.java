/*
 * Java side of a generator player inside the native engine, addressed by an integer id taken from
 * a static counter. Construction only records the generator data and the bundle's chunk table;
 * init then asks native code to build the player from the equaliser, stretch values, sync groups,
 * and chunk offsets and lengths. Play, stop and dispose send commands to native code. The engine
 * reports state changes back through updateState, which stores the state, posts
 * GeneratorPlayerStateEvent, and sends a latched play once loading ends. Equaliser and band gain
 * calls go straight to native code, and preset and generator are looked up through the Realm DAO
 * on each call.
 */
package com.dorrifen.dorrifen.service.audio.superpowered;

import android.util.Log;

import com.dorrifen.dorrifen.event.GeneratorPlayerStateEvent;
import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.GeneratorModel;
import com.dorrifen.dorrifen.model.Preset;
import com.dorrifen.dorrifen.model.PresetModel;
import com.dorrifen.dorrifen.service.RealmProvider;
import com.dorrifen.dorrifen.service.audio.api.GeneratorPlayer;
import com.dorrifen.dorrifen.service.audio.api.PlayerState;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class SuperPoweredGeneratorPlayer implements GeneratorPlayer {
    private static String TAG = "MN.SGP";
    static int updateCount = 0;
    /**
     * Shared by all instances and pre-incremented in the constructor, so native ids start at 1001.
     */
    private static int counter = 1000;
    private final Object playerLock = new Object();
    private final String generatorCode;
    private final int nativePlayerId;
    private final double strech;
    /**
     * Only this array, not the double above, is passed to native code in init.
     */
    private final float[] stretch;
    private final int[] syncGroups;
    private final String code;
    private final BinAudioContainer container;
    private int total = 20;
    private PlayerState state = PlayerState.Loading;
    private double loadingProgress = 0.0;
    /**
     * Set by play() during Loading, and cleared either by stop() or when updateState reports
     * Stopped and sends the deferred play.
     */
    private boolean latchedPlay;
    /**
     * Log prefix made of the generator code and native id, in the form MN.<code>.1001: .
     */
    private String ctx;
    private String presetId;
    private double maybeAnimatingSpeed;
    /**
     * Refers to the nested GeneratorPlayer.TimerAction, not the package-level enum; it stays null
     * until setTimer is called.
     */
    private GeneratorPlayer.TimerAction timerAction;
    private Date timerDateUTC;

    SuperPoweredGeneratorPlayer(Generator generator, Preset preset, BinAudioContainer container) {
        if (preset != null) {
            this.presetId = preset.getGuid();
        }
        this.generatorCode = generator.getCode();
        this.strech = generator.getStrech();
        this.container = container;
        setLoadingProgress(0);


        Log.d(TAG, ctx + "Loading native player");

        // No native player exists yet; init creates it under this id.
        nativePlayerId = ++counter;
        ctx = String.format("MN.%s.%d:", generator.getCode(), nativePlayerId);
        Log.d(TAG, String.format("%s:Loaded native player id:%d", ctx, nativePlayerId));
        this.code = generator.getCode();
        this.stretch = GeneratorModel.getStretch(generator);
        this.syncGroups = GeneratorModel.getSyncGroups(generator);
    }

    @Override
    public void init(float[] equalizer) {
        // Runs on SuperPoweredAudioManager's executor thread after construction. A false result
        // puts the player in Error and posts the event; a true result leaves state changes to the
        // native callbacks.
        if (!createGeneratorSingleFile(nativePlayerId,
                code,
                equalizer,
                stretch,
                syncGroups,
                container.getPositions(),
                container.getLengths())) {
            Log.e(TAG, String.format("%s:NativePlayerID:%d - ERROR", ctx, nativePlayerId));
            setInternalStateAndNotify(PlayerState.Error);
        }
    }

    @Override
    public String getGeneratorCode() {
        return code;
    }

    // Callback from the native engine.
    public synchronized void updateState(int counter, int oldState, int newState, float progressRatio) {
        // Any exception is caught and logged so that it does not propagate back into the native
        // caller. A play latched while Loading is sent once the load has finished (Stopped).
        try {
            PlayerState.fromNative(oldState);
            PlayerState _new = PlayerState.fromNative(newState);
            // Stored as given, without the 0..1 clamp that setLoadingProgress applies, so the
            // posted event carries the raw ratio.
            loadingProgress = progressRatio;
            setInternalStateAndNotify(_new);
            // Example: play() during Loading sets the latch; native then reports Loading to
            // Stopped, the Stopped event is posted, the latch clears, and play is sent to native.
            if (latchedPlay && _new == PlayerState.Stopped) {
                latchedPlay = false;
                sendStateToNative(PlayerState.Playing);
            }
        } catch (Exception e) {
            Log.e(TAG, ctx + ":ERROR", e);
        }
    }


    @Override
    public GeneratorPlayer getGeneratorPlayer() {
        return this;
    }

    @Override
    public PlayerState getState() {
        return state;
    }

    /**
     * Only Playing, Stopping and Dying map to native calls; anything else is logged and ignored.
     * The internal state is not changed here and waits for native code to report through
     * updateState.
     */
    private void sendStateToNative(PlayerState desiredState) {
        Log.d(TAG, String.format("%s:Java2Native:%s=%s", ctx, state, desiredState));
        switch (desiredState) {
            case Playing:
                play(nativePlayerId);
                break;
            case Stopping:// stop with 1.0 fadetime
                stop(nativePlayerId, 1.0f);
                break;
            case Dying:
                destroy(nativePlayerId);
                break;
            default:
                Log.e(TAG, String.format("%s:Should never send state %s to native:%d", ctx, desiredState, nativePlayerId));
                break;
        }
    }

    private void setInternalStateAndNotify(PlayerState desiredState) {
        state = desiredState;
        // Every state change posts an event carrying the generator code and the current
        // loadingProgress, so listeners receive progress together with state.
        EventBus.getDefault().post(new GeneratorPlayerStateEvent(code, state, code, loadingProgress));
    }

    @Override
    public synchronized void play() {
        // While Loading, play is latched and sent when the load has finished. From Stopping or
        // Stopped it goes to native. Every other state, including Playing and Error, is ignored.
        switch (state) {
            case Loading:
                latchedPlay = true;
                break;
            case Stopping:
            case Stopped:
                sendStateToNative(PlayerState.Playing);
        }
    }

    @Override
    public synchronized void stop() {
        // Sent whatever the current state is; a play latched while Loading is dropped.
        latchedPlay = false;
        sendStateToNative(PlayerState.Stopping);
    }

    @Override
    public double getLoadingProgress() {
        return loadingProgress;
    }

    private void setLoadingProgress(double ratio) {
        loadingProgress = Math.min(1.0, Math.max(0.0, ratio));
    }

    @Override
    public Generator getGenerator() {
        // Looked up through the DAO by code on every call instead of being held by this object.
        return RealmProvider.provideRealmDAO().getGeneratorByCode(generatorCode);
    }

    @Override
    public void dispose() {
        sendStateToNative(PlayerState.Dying);
    }

    @Override
    public boolean hasScheduledAlarm() {
        return timerAction != null && timerAction != TimerAction.None;
    }

    @Override
    public Preset getPreset() {
        // Resolved from presetId through the DAO on each call; null when no preset id has been
        // set.
        return presetId == null ? null : RealmProvider.provideRealmDAO().getPreset(presetId);
    }

    @Override
    public void setPreset(String guid) {
        // The guid is recorded even when it is null or unknown; the equaliser is pushed to native
        // code only if the DAO returns a preset.
        presetId = guid;
        Preset p = guid == null
                ? null
                : RealmProvider.provideRealmDAO().getPreset(guid);
        if (p != null) {
            setEqualiser(p.getEqualizer());
        }
    }

    @Override
    public String getPresetId() {
        return null;
    }

    @Override
    public float getSingleGain(int i) {
        return getBandVolume(nativePlayerId, i);
    }

    @Override
    public void setSingleGain(int i, float gain) {
        setBandVolume(nativePlayerId, i, gain);
    }

    @Override
    public float[] getEqualiser() {
        float[] eq = getEqualizer(nativePlayerId);
        // A null or empty native equaliser is replaced by the default, which is also written to
        // the native player so later reads return it.
        if (eq == null || eq.length == 0) {
            eq = PresetModel.getDefaultEq();
            setEqualiser(eq);
        }
        return eq;
    }

    @Override
    public void setEqualiser(float[] val) {
        setEqualizer(nativePlayerId, val);
    }

    @Override
    public double getMaybeAnimatingSpeed() {
        return maybeAnimatingSpeed;
    }

    @Override
    public void setMaybeAnimatingSpeed(double maybeIntervalInSeconds) {
        this.maybeAnimatingSpeed = maybeIntervalInSeconds;
    }

    @Override
    public TimerAction getTimerAction() {
        return timerAction;
    }

    @Override
    public Date getTimerDateUTC() {
        return timerDateUTC;
    }

    @Override
    public void setTimer(TimerAction action, Date atDateUTC) {
        Log.d("DummyPlayer", "setTimer:" + timerAction + " atDate:" + timerDateUTC);
        // Only stores the action and the date; scheduling the alarm itself is done by
        // AudioManager.scheduleTimer.
        if (timerAction != action) {
            timerAction = action;
        }
        if (atDateUTC != timerDateUTC) {
            timerDateUTC = atDateUTC;
        }
    }

    /**
     * The other native methods address the player by the same id that init passes here.
     */
    private native boolean createGeneratorSingleFile(int nativePlayerId, String generatorCode, float[] equalizer, float[] stretch, int[] syncGroups, int[] binSongOffsets, int[] binSongLengths);

    private native void play(int nativePlayerId);

    private native void stop(int nativePlayerId, float fadeTime);

    private native void destroy(int nativePlayerId);

    private native float[] getEqualizer(int nativePlayerId);

    private native void setEqualizer(int nativePlayerId, float[] eq);

    private native float getBandVolume(int nativePlayerId, int eq);

    private native void setBandVolume(int nativePlayerId, int eq, float vol);
}
