package com.dorrifen.dorrifen.service.audio.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dorrifen.dorrifen.DorriFenApplication;
import com.dorrifen.dorrifen.dao.RealmDAO;
import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;
import com.dorrifen.dorrifen.receiver.AlarmStartBroadcastReceiver;
import com.dorrifen.dorrifen.receiver.AlarmStopBroadcastReceiver;
import com.dorrifen.dorrifen.service.RealmProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class AudioManagerBase implements AudioManager {
    static String TAG = "MN.AMB";
    protected Player player;
    protected float sysVolume = 1.0f;

    protected final AlarmManager alarmMgr;
    /**
     * Two threads run player stops away from the caller's thread.
     */
    protected final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
    protected RealmDAO realmDAO = RealmProvider.provideRealmDAO();
    private PendingIntent alarmIntent;

    public AudioManagerBase(AlarmManager alarmMgr) {
        this.alarmMgr = alarmMgr;
    }

    @Override
    public void scheduleTimer(TimerAction mode, long at, String generatorCode) {
        // Only one alarm is kept: any earlier one is cancelled before anything is scheduled, and
        // Clear ends after this step.
        if (alarmIntent != null){
            Log.d(TAG, String.format("Clearing previous intent:%s", alarmIntent));
            alarmMgr.cancel(alarmIntent);
            alarmIntent = null;
        }
        if (mode != TimerAction.Clear) {
            Intent intent = new Intent(DorriFenApplication.getContext(),
                    mode == TimerAction.Start
                            ? AlarmStartBroadcastReceiver.class
                            : AlarmStopBroadcastReceiver.class);
            // Only the Start receiver gets a data URI naming the generator code; the Stop intent
            // carries no data.
            if (mode == TimerAction.Start){
                // The data URI identifies the generator to start
                intent.setData(new Uri.Builder().scheme("dorrifen")
                        .appendPath("gen").appendPath(generatorCode).build());
            }
            // The pending intent is kept in a field so the next call can cancel it.
            alarmIntent = PendingIntent.getBroadcast(DorriFenApplication.getContext(), 0, intent, 0);
            // RTC_WAKEUP means at is wall-clock epoch milliseconds, and the alarm wakes the
            // device.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, at, alarmIntent);
            Log.d(TAG, String.format("Scheduled timer wih intent %s", intent));
        }
    }

    @Override
    public Player getCurrentPlayer() {
        return player;
    }

    @Override
    public String getOutputDeviceName() {
        return "Main";
    }

    @Override
    public float getSystemVolume() {
        return this.sysVolume;
    }

    @Override
    public void setSystemVolume(float value) {
        this.sysVolume = value;
    }

    /**
     * The reference is copied before submitting because callers replace player right after this
     * returns; the stop itself runs later on the executor.
     */
    protected void stopPlayerIfNeeded() {
        if (player != null) {
            final Player toStop = player; // runs on thread pool
            scheduledExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    toStop.stop();
                }
            });
        }
    }

    /**
     * Only generator players take band gains, and a demo player returns null from
     * getGeneratorPlayer. Requires player to be non-null.
     */
    public void setSingleGain(int i, float gain){
        if (player.getGeneratorPlayer() != null) {
            player.getGeneratorPlayer().setSingleGain(i, gain);
        }
    }

    @Override
    public abstract String getName();
    /**
     * Create if needed a new player, for the same generator (which is asked to stop) or a new one.
     * The player is initialised asynchronously with the preset's equalizer.
     *
     * @param gen     The generator to play
     * @param preset  The preset to play
     */
    @Override
    public abstract void installGeneratorPlayer(Generator gen, Preset preset);
    @Override
    public abstract void installDemoPlayer(Generator currentGenerator);
}
