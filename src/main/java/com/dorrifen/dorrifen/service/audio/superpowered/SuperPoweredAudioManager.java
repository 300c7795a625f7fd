package com.dorrifen.dorrifen.service.audio.superpowered;

import android.app.AlarmManager;
import android.content.ContextWrapper;
import android.util.Log;

import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;
import com.dorrifen.dorrifen.model.PresetModel;
import com.dorrifen.dorrifen.service.audio.api.AudioManagerBase;
import com.dorrifen.dorrifen.util.ContextWrapperProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class SuperPoweredAudioManager extends AudioManagerBase {
    private static final ExecutorService __executor;
    private static String TAG="MN.SPAM";
    static{
        // The native methods here and in SuperPoweredGeneratorPlayer need this library, so it is
        // loaded when this class is first used.
        Log.d(TAG,"Loading jni lib");
        System.loadLibrary("mynoisejni");
        // A cached pool shared by all instances, used to run player init away from the caller's
        // thread.
        __executor = Executors.newCachedThreadPool();
    }

    private final String _root;


    public SuperPoweredAudioManager(AlarmManager alarmMgr, int sampleRate, int bufferSize) {
        super(alarmMgr);
        ContextWrapper cw = ContextWrapperProvider.produceContextWrapper();
        Log.d(TAG,"Initializing engine");
        // Generator files live under the app's files directory as <root>/<code>/<code>.bin.
        _root = cw.getFilesDir().getAbsolutePath();
        // Failure is only logged, and construction continues.
        if (!initializeAudioEngine(sampleRate, bufferSize, _root, SuperPoweredGeneratorPlayer.class)) {
            Log.e(TAG,"Could not initialize the audio engine");
        }
    }

    @Override
    public String getName() {
        return "MPAudioService";
    }


    /**
     * Create if needed a new player, for the same generator (which is asked to stop) or a new one.
     * The player is initialised asynchronously with the preset's equalizer.
     *
     * @param generator  The generator to play
     * @param preset   The preset to play
     */
    @Override
    public void installGeneratorPlayer(Generator generator, Preset preset) {
        String genCode = generator.getCode();
        // If we are already playing this generator, and this call is not to set a new preset on this generator, there is nothing to do.
        if (player != null &&
                player.getGenerator() != null &&
                preset == null && StringUtils.equals(player.getGenerator().getCode(), genCode)) {
            return;
        }

        // A null preset falls back to the generator's default preset.
        if (preset == null) {
            preset = generator.getDefaultPreset();
        }

        try {
            // The old player is asked to stop asynchronously before the new one replaces it.
            stopPlayerIfNeeded();
            // For example, root /files and code abc give /files/abc/abc.bin.
            BinAudioContainer container = new BinAudioContainer(MessageFormat.format("{0}/{1}/{2}.bin", _root, genCode, genCode));
            player = new SuperPoweredGeneratorPlayer(generator, preset, container);

            final float[] equalizer = PresetModel.getEqualizer(preset);
            // Native init runs on the executor, so this method returns while the new player is
            // still Loading.
            __executor.execute(new Runnable() {
                @Override
                public void run() {
                    player.init(equalizer);
                }
            });

        } catch (IOException e) {
            // If the .bin file cannot be read, the error is printed and player is left unchanged,
            // although it has already been asked to stop.
            e.printStackTrace();
        }
    }

    @Override
    public void installDemoPlayer(Generator generator) {
        // The previous player is stopped asynchronously. The demo player is not started here.
        stopPlayerIfNeeded();
        this.player = new DemoPlayerImpl(generator);
    }

    private native boolean initializeAudioEngine(int sampleRate, int bufferSize, String path, Class<SuperPoweredGeneratorPlayer> playerByNativeListener);
}
