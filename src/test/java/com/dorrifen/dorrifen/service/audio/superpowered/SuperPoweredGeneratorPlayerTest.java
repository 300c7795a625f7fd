/*
 * Runs a SuperPoweredGeneratorPlayer directly on a package file, calling init itself so the test
 * decides when loading ends. It checks that a play made while loading is held until init, and that
 * a stop made in between cancels it.
 */
package com.dorrifen.dorrifen.service.audio.superpowered;

import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.resetRealm;
import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.writePackage;
import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.PresetModel;
import com.dorrifen.dorrifen.service.audio.api.PlayerState;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player against the engine, without the service's threads, so the load's timing is the test's. */
@RunWith(RobolectricTestRunner.class)
public class SuperPoweredGeneratorPlayerTest {

    @Test
    public void playBeforeTheLoadEndsIsSentWhenItEnds() throws Exception {
        // Cleared first so the realm setup reads this application's files folder, where the
        // package below is written.
        resetRealm();
        Application app = RuntimeEnvironment.getApplication();
        // Two chunks of 100 and 50 bytes, filling exactly the 150 data bytes.
        File bin = writePackage(app.getFilesDir(), "abc", "a,100\nb,50\n", 150);
        // Loads the engine library and gives the engine its root, as the service's start does.
        new SuperPoweredAudioManager((AlarmManager) app.getSystemService(Context.ALARM_SERVICE), 44100, 512);
        Generator gen = new Generator();
        gen.setCode("abc");

        // Played before init, the player is expected to report Loading; init then starts the held
        // play, so the state becomes Playing.
        SuperPoweredGeneratorPlayer latched = new SuperPoweredGeneratorPlayer(gen, null, new BinAudioContainer(bin.getPath()));
        latched.play();
        assertEquals(PlayerState.Loading, latched.getState());
        latched.init(PresetModel.getDefaultEq());
        assertEquals(PlayerState.Playing, latched.getState());

        // Same package and generator, but stop comes after play and before init, so init must not
        // start playback and the state stays Stopped.
        SuperPoweredGeneratorPlayer stopped = new SuperPoweredGeneratorPlayer(gen, null, new BinAudioContainer(bin.getPath()));
        stopped.play();
        stopped.stop();
        stopped.init(PresetModel.getDefaultEq());
        assertEquals(PlayerState.Stopped, stopped.getState());

        // Both players are disposed so nothing is left running in the engine after the test.
        latched.dispose();
        stopped.dispose();
    }
}
