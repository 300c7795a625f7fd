package com.dorrifen.dorrifen.event;

import com.dorrifen.dorrifen.service.audio.api.TimerAction;

/** Start or stop the generator at a time, or clear the pending timer. */
public class TimerStateEvent {

  /**
   * Shared instance carrying TimerAction.Clear, no time and no generator.
   */
  public static final TimerStateEvent CLEAR = new TimerStateEvent(TimerAction.Clear, 0, null);

  private final TimerAction action;
  private final long at;
  private final String generatorCode;

  /**
   * at is wall-clock epoch milliseconds.
   */
  public TimerStateEvent(TimerAction action, long at, String generatorCode) {
    this.action = action;
    this.at = at;
    this.generatorCode = generatorCode;
  }

  public TimerAction getAction() {
    return action;
  }

  public long getAt() {
    return at;
  }

  public String getGeneratorCode() {
    return generatorCode;
  }
}
