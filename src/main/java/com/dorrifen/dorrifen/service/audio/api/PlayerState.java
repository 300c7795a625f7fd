/*
 * Lists player lifecycle states, each tied to the engine's integer code; fromNative maps a code
 * back and returns Error when none matches, for example for 9.
 */
package com.dorrifen.dorrifen.service.audio.api;

public enum PlayerState {
    Error(0), Loading(1), Playing(2), PlayWhenReady(3), Stopping(4), Stopped(5), Dying(6), Dead(7);
    private int _native;

    PlayerState(int nativeState) {
        _native = nativeState;
    }

    static PlayerState[] _values = null;

    public static PlayerState fromNative(int state) {
        // values() returns a new array on each call, so the first result is kept for later
        // lookups.
        if (_values == null) _values = values();
        for (int i = 0; i < _values.length; i++) {
            if (_values[i]._native == state) {
                return _values[i];
            }
        }
        return Error;
    }

    public int getNative(){
        return _native;
    }

	public boolean canStop() {
		return this != Error && this != Dead && this != Dying;
	}
}
