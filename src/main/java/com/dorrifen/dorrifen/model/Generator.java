package com.dorrifen.dorrifen.model;

import io.realm.RealmObject;

/**
 * A generator of the catalog. stretches and syncGroups hold one value per channel, comma
 * separated (e.g. "1.0,0.5"), and are read through GeneratorModel.
 */
public class Generator extends RealmObject {
    private String code;
    private String title;
    private double strech;
    private Preset defaultPreset;
    private String demo;
    private String stretches;
    private String syncGroups;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getStrech() {
        return strech;
    }

    public void setStrech(double strech) {
        this.strech = strech;
    }

    public Preset getDefaultPreset() {
        return defaultPreset;
    }

    public void setDefaultPreset(Preset defaultPreset) {
        this.defaultPreset = defaultPreset;
    }

    /**
     * The demo's path or URL, as MediaPlayer.setDataSource takes it.
     */
    public String getDemo() {
        return demo;
    }

    public void setDemo(String demo) {
        this.demo = demo;
    }

    public String getStretches() {
        return stretches;
    }

    public void setStretches(String stretches) {
        this.stretches = stretches;
    }

    public String getSyncGroups() {
        return syncGroups;
    }

    public void setSyncGroups(String syncGroups) {
        this.syncGroups = syncGroups;
    }
}
