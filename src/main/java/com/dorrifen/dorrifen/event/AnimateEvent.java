/*
 * Carries an AnimateMode and a speed, readable only through getters; NONE is one shared instance
 * holding mode NONE and speed zero.
 */
package com.dorrifen.dorrifen.event;

public class AnimateEvent {

  public static final AnimateEvent NONE = new AnimateEvent(AnimateMode.NONE, 0f);

  private AnimateMode mode;
  private float speed;

  public AnimateEvent(AnimateMode mode, float speed) {
    this.mode = mode;
    this.speed = speed;
  }

  public AnimateMode getMode() {
    return mode;
  }

  public float getSpeed() {
    return speed;
  }
}
