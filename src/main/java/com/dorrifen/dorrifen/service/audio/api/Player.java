/*
 * Common lifecycle of a playback unit: init with an equaliser, play, stop and dispose, plus its
 * state, loading progress, and the generator and preset it plays.
 */
package com.dorrifen.dorrifen.service.audio.api;

import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;

public interface Player {
    GeneratorPlayer getGeneratorPlayer();

    PlayerState getState();

    void play();

    void stop();

    double getLoadingProgress();

    Generator getGenerator();

    void dispose();

    boolean hasScheduledAlarm();

    void init(float[] equalizer);

    String getGeneratorCode();

    Preset getPreset();
}
