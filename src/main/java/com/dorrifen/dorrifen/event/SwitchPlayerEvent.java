package com.dorrifen.dorrifen.event;

import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;

/** Install a player for a generator, or its demo, and play it when asked. */
public class SwitchPlayerEvent {

  private final Generator generator;
  private final Preset preset;
  private final boolean startPlaying;
  private final boolean demo;

  /**
   * A null preset lets the audio manager take the generator's default preset.
   */
  public SwitchPlayerEvent(Generator generator, Preset preset, boolean startPlaying, boolean demo) {
    this.generator = generator;
    this.preset = preset;
    this.startPlaying = startPlaying;
    this.demo = demo;
  }

  public Generator getGenerator() {
    return generator;
  }

  public Preset getPreset() {
    return preset;
  }

  public boolean isStartPlaying() {
    return startPlaying;
  }

  public boolean isDemo() {
    return demo;
  }
}
