/*
 * Marker type with no fields; only its class tells it apart from other events.
 */
package com.dorrifen.dorrifen.event;

public class AudioServiceStopEvent {

}
