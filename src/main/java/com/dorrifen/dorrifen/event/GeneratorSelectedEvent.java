package com.dorrifen.dorrifen.event;

/** The event that signals that a new generator has been selected */
public class GeneratorSelectedEvent {

  private int position;

  /**
   * The position is stored as given, with no range check.
   */
  public GeneratorSelectedEvent(int position) {
    this.position = position;
  }

  public int getPosition() {
    return position;
  }
}
