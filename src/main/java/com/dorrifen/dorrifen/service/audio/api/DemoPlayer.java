/*
 * Marker subtype of Player that adds no members of its own.
 */
package com.dorrifen.dorrifen.service.audio.api;

public interface DemoPlayer extends Player {

}
