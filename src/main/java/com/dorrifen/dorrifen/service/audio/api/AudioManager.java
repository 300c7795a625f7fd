/*
 * Declares the audio service contract. It reports the output device, current player and system
 * volume, installs generator or demo players, and schedules timer alarms by generator code.
 */
package com.dorrifen.dorrifen.service.audio.api;

import com.dorrifen.dorrifen.model.Generator;
import com.dorrifen.dorrifen.model.Preset;

public interface AudioManager {
	enum AudioServicePropertyChanged{
		OutputDeviceName,
		CurrentPlayer,
		SystemVolume
	}
			
	String getName();
	String getOutputDeviceName();
	Player getCurrentPlayer();
	float getSystemVolume();
	void setSystemVolume(float value);
	void installGeneratorPlayer(Generator gen, Preset currentPreset);
	void installDemoPlayer(Generator currentGenerator);	
	void scheduleTimer(TimerAction mode, long at, String generatorCode);
}
