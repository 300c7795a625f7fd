/*
 * Realm-stored equaliser preset that RealmDAO finds by guid; PresetModel.getEqualizer hands back
 * this array, or ten bands at half gain when the preset itself is null.
 */
package com.dorrifen.dorrifen.model;

import io.realm.RealmObject;

/**
 * A named equaliser setting, one gain per band.
 */
public class Preset extends RealmObject {
    private String guid;
    private float[] equalizer;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public float[] getEqualizer() {
        return equalizer;
    }

    public void setEqualizer(float[] equalizer) {
        this.equalizer = equalizer;
    }
}
