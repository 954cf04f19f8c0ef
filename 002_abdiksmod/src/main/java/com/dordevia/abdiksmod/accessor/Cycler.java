package com.dordevia.abdiksmod.accessor;

import java.util.List;

/** Steps through a fixed list of values, wrapping around; unknown values restart at the first option. */
public final class Cycler {
    private Cycler() {}

    public static int step(int current, int[] options, int direction) {
        for (int i = 0; i < options.length; i++) {
            if (options[i] == current) {
                // floorMod keeps negative steps in range: i = 0, direction -1, length 4 gives
                // index 3.
                return options[Math.floorMod(i + direction, options.length)];
            }
        }
        // Options must be non-empty; an empty array has no index 0.
        return options[0];
    }

    public static double step(double current, double[] options, int direction) {
        for (int i = 0; i < options.length; i++) {
            // Matching within 0.001 lets a value that differs only by rounding still find its
            // slot.
            if (Math.abs(options[i] - current) < 1.0e-3) {
                return options[Math.floorMod(i + direction, options.length)];
            }
        }
        return options[0];
    }

    public static float step(float current, float[] options, int direction) {
        for (int i = 0; i < options.length; i++) {
            if (Math.abs(options[i] - current) < 1.0e-3f) {
                return options[Math.floorMod(i + direction, options.length)];
            }
        }
        return options[0];
    }

    /** Cycles over an arbitrary object list; an empty list keeps the current value. */
    public static <T> T step(T current, List<T> options, int direction) {
        if (options.isEmpty()) return current;
        // indexOf uses equals, and with duplicates the first occurrence decides the position.
        int i = options.indexOf(current);
        if (i < 0) return options.get(0);
        return options.get(Math.floorMod(i + direction, options.size()));
    }
}
