package com.dorrifen.dorrifen.event;

/** The Event to signal that animation has chosen a new target value for noise generation */
public class AnimateRandomChosenEvent {

  private final float durationInSeconds; // Duration of the animation in seconds
  private final float[] fromEq; // Values that the animation is starting from
  private final float[] toEq; // Values that the animation is aiming towards

  /**
   * The arrays are kept as passed, not copied; Animator posts its current array here and keeps
   * changing it on later frames.
   */
  public AnimateRandomChosenEvent(float durationInSeconds, float[] fromEq, float[] toEq) {
    this.durationInSeconds = durationInSeconds;
    this.fromEq = fromEq;
    this.toEq = toEq;
  }

  public float getDurationInSeconds() {
    return durationInSeconds;
  }

  public float[] getFromEq() {
    return fromEq;
  }

  public float[] getToEq() {
    return toEq;
  }
}
