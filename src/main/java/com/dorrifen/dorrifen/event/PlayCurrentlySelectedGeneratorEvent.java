package com.dorrifen.dorrifen.event;

/** Event to signal that we should continue playing the selected generator. */
public class PlayCurrentlySelectedGeneratorEvent {

  private String generatorCode;

  public PlayCurrentlySelectedGeneratorEvent(String generatorCode) {
    this.generatorCode = generatorCode;
  }

  public String getGeneratorCode() {
    return generatorCode;
  }

  /**
   * The setter lets the code change after the event is built.
   */
  public void setGeneratorCode(String generatorCode) {
    this.generatorCode = generatorCode;
  }
}
