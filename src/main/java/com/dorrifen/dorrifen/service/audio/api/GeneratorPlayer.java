/*
 * Extends Player with controls specific to a generator: preset selection by guid, per-band gains
 * and the whole equaliser array, an animation speed value, and a timer action with its UTC date.
 * Property names for change notification are listed in an enum, and TimerAction is a closed set of
 * string-named constants.
 */
package com.dorrifen.dorrifen.service.audio.api;

import java.util.Date;

public interface GeneratorPlayer extends Player {
    enum GeneratorPlayerPropertyChanged {
        Equaliser,
        Preset,
        MaybeAnimatingSpeed,
        TimerAction,
        TimerDateUTC
    }

    void setPreset(String guid);

    String getPresetId();

    float getSingleGain(int i);
    void setSingleGain(int i, float gain);
    
    float[] getEqualiser();

    void setEqualiser(float[] val);

	double getMaybeAnimatingSpeed();

    void setMaybeAnimatingSpeed(double maybeIntervalInSeconds);

	TimerAction getTimerAction();
	Date getTimerDateUTC();
	void setTimer(TimerAction action, Date atDateUTC);

    /**
     * Distinct from the top-level TimerAction enum in the same package, which scheduleTimer takes;
     * inside this interface the name refers to this nested class. Equality and hash come from the
     * name alone.
     */
    final class TimerAction {
        private final String name;

        private TimerAction(String name) {
            this.name = name;
        }

        public static TimerAction None = new TimerAction("None");
        public static TimerAction StartPlayScheduledAt = new TimerAction("StartPlayScheduledAt");
        public static TimerAction StopPlayScheduledAt = new TimerAction("StopPlayScheduledAt");
        public static TimerAction StartCountdown = new TimerAction("StartCountdown");
        public static TimerAction StopCountdown = new TimerAction("StopCountdown");

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimerAction that = (TimerAction) o;

            return name.equals(that.name);

        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }


        @Override
        public String toString() {
            return name;
        }
    }
}
