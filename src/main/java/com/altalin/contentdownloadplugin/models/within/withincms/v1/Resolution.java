/*
 * Holds a width and height that Jackson reads from a "WIDTHxHEIGHT" string through forValue and
 * writes back through toString, so the two must keep the same format. Equality and the ordering
 * used by Videos both rest on getPixelCount, not on the two sides separately.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.altalin.SELogUtil;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class Resolution implements Serializable {

    public static final int PIXEL_COUNT_3840x2160 = 3840 * 2160;
    public static int PIXEL_COUNT_1920x1080 = 1920 * 1080;
    public static final int PIXEL_COUNT_3840x1920 = 7680 * 960;
    private static final long serialVersionUID = 1344143541255156571L;
    public int x;
    public int y;

    public Resolution(int width, int height) {
        this.x = width;
        this.y = height;
    }

    /**
     * Splits on "x", so "1920x1080" gives width 1920 and height 1080; null input gives null, and a
     * non-numeric part such as "HDx720" is caught and also gives null.
     */
    @JsonCreator
    public static Resolution forValue(String value) {
        if (value == null) return null;

        String[] vals = value.split("x");
        try {
            int width = Integer.parseInt(vals[0]);
            int height = Integer.parseInt(vals[1]);
            return new Resolution(width, height);
        }
        catch (NumberFormatException e) {
        }

        return null;
    }

    /**
     * Creates a new Pair on each call, ordered (width, height).
     */
    public Pair<Integer, Integer> getValue() {
        return new Pair<>(this.x, this.y);
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(this.x) + "x" + String.valueOf(this.y);
    }

    // Two resolutions are equal when they have the same number of pixels
    @Override
    public boolean equals(Object o) {
        return (o instanceof Resolution)
                ? ((Resolution) o).getPixelCount() == getPixelCount()
                : super.equals(o);
    }

    /**
     * For example, 3840x2160 gives 8294400; 1920x1080 and 1080x1920 give the same count and so are
     * equal.
     */
    public int getPixelCount() {
        return this.x * this.y;
    }

    /**
     * Null input gives null rather than a pair of nulls.
     */
    @Nullable
    public static Pair<Integer, Integer> toPair(@Nullable Resolution resolution) {
        return resolution != null ? resolution.getValue() : null;
    }


    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("Resolution handleUnknown" + key);
    }

}
