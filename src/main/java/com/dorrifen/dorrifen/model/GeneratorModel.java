package com.dorrifen.dorrifen.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a generator's fields in the forms the players take.
 */
public class GeneratorModel {

    public static String getDemo(Generator generator) {
        return generator.getDemo();
    }

    /**
     * "1.0,0.5" gives {1.0f, 0.5f}; an empty or null field gives an empty array.
     */
    public static float[] getStretch(Generator generator) {
        String[] values = split(generator.getStretches());
        float[] stretch = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            stretch[i] = Float.parseFloat(values[i].trim());
        }
        return stretch;
    }

    /**
     * "0,0,1" gives {0, 0, 1}; an empty or null field gives an empty array.
     */
    public static int[] getSyncGroups(Generator generator) {
        String[] values = split(generator.getSyncGroups());
        int[] syncGroups = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            syncGroups[i] = Integer.parseInt(values[i].trim());
        }
        return syncGroups;
    }

    private static String[] split(String values) {
        return StringUtils.isBlank(values) ? new String[0] : values.split(",");
    }
}
