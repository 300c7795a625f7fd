/*
 * Modes for scheduleTimer: Clear only cancels, while Start and Stop reschedule.
 */
package com.dorrifen.dorrifen.service.audio.api;

public enum TimerAction {
    Clear, Start, Stop;
}
