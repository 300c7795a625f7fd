package com.dorrifen.dorrifen.event;

/** This is fired if we want to know the latest status of the currently active generator */
public class QueryGeneratorStatusEvent {

}
