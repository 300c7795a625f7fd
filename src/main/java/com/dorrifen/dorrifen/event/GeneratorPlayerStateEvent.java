/*
 * Fixed snapshot of one generator player's status: its id, PlayerState, generator string and
 * loading progress, all set once by the constructor and read through getters. toString prints all
 * four fields for logging and quotes only the player id.
 */
package com.dorrifen.dorrifen.event;

import com.dorrifen.dorrifen.service.audio.api.PlayerState;

public class GeneratorPlayerStateEvent {

  private final PlayerState state;
  private final String playerId;
  private final String generator;
  private final double loadingProgress;

  /**
   * Arguments come in the order playerId, state, generator, progress; both ids are Strings, so
   * swapping playerId and generator still compiles.
   */
  public GeneratorPlayerStateEvent(
      String playerId, PlayerState state, String generator, double loadingProgress) {
    this.state = state;
    this.playerId = playerId;
    this.generator = generator;
    this.loadingProgress = loadingProgress;
  }

  public String playerId() {
    return playerId;
  }

  public PlayerState getState() {
    return state;
  }

  public String getGenerator() {
    return generator;
  }

  public double getLoadingProgress() {
    return loadingProgress;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("GeneratorPlayerStateEvent{");
    sb.append("state=").append(state);
    sb.append(", playerId='").append(playerId).append('\'');
    sb.append(", generator=").append(generator);
    sb.append(", loadingProgress=").append(loadingProgress);
    sb.append('}');
    return sb.toString();
  }
}
