package com.dorrifen.dorrifen.model;

import java.util.Arrays;

public class PresetModel {
    private static final int BANDS = 10;

    /**
     * A null preset gives the default equaliser.
     */
    public static float[] getEqualizer(Preset preset) {
        return preset == null ? getDefaultEq() : preset.getEqualizer();
    }

    /**
     * A new array on each call: every band at half gain.
     */
    public static float[] getDefaultEq() {
        float[] eq = new float[BANDS];
        Arrays.fill(eq, 0.5f);
        return eq;
    }
}
