/*
 * The two modes an AnimateEvent is built with, as in new AnimateEvent(AnimateMode.ANIMATE, .1f).
 */
package com.dorrifen.dorrifen.event;

public enum AnimateMode {
  NONE,
  ANIMATE
}
