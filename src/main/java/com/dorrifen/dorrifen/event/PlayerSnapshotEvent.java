package com.dorrifen.dorrifen.event;

import com.dorrifen.dorrifen.service.audio.api.PlayerState;

/** The answer to AudioStateNeededEvent: what the current generator player is doing. */
public class PlayerSnapshotEvent {

  /**
   * Shared instance for when there is no generator player: no code, state, equaliser or preset,
   * with AnimateEvent.NONE and TimerStateEvent.CLEAR.
   */
  public static final PlayerSnapshotEvent NONE =
      new PlayerSnapshotEvent(null, null, AnimateEvent.NONE, TimerStateEvent.CLEAR, null, null);

  private final String code;
  private final PlayerState state;
  private final AnimateEvent animate;
  private final TimerStateEvent timer;
  private final float[] equaliser;
  private final String presetGuid;

  /**
   * The equaliser array is kept as passed, not copied.
   */
  public PlayerSnapshotEvent(
      String code,
      PlayerState state,
      AnimateEvent animate,
      TimerStateEvent timer,
      float[] equaliser,
      String presetGuid) {
    this.code = code;
    this.state = state;
    this.animate = animate;
    this.timer = timer;
    this.equaliser = equaliser;
    this.presetGuid = presetGuid;
  }

  public String getCode() {
    return code;
  }

  public PlayerState getState() {
    return state;
  }

  public AnimateEvent getAnimate() {
    return animate;
  }

  public TimerStateEvent getTimer() {
    return timer;
  }

  public float[] getEqualiser() {
    return equaliser;
  }

  public String getPresetGuid() {
    return presetGuid;
  }
}
