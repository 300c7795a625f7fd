package com.dorrifen.dorrifen.event;

/** Stop the currently active generator. */
public class StopGeneratorEvent {

}
