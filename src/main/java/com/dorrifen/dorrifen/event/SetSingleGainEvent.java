package com.dorrifen.dorrifen.event;

/** Set the gain of one equaliser band of the current generator. */
public class SetSingleGainEvent {

  private final int channel;
  private final float gain;

  public SetSingleGainEvent(int channel, float gain) {
    this.channel = channel;
    this.gain = gain;
  }

  public int getChannel() {
    return channel;
  }

  public float getGain() {
    return gain;
  }
}
