/*
 * Sets the app's typefaces on text views, loading each Font's asset the first time it is asked for
 * and caching it by Font.
 */
package com.altalin.vrsecardboard.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Applies the app's fonts, read once from the assets, to text views.
 */
public class FontUtil {
    public enum Font {
        /**
         * Several constants name the same asset file, but each constant is cached on its own, so
         * the file may be loaded more than once.
         */
        DEFAULT("TradeGothicNo.ttf"),
        BOLD("TradeGothicBold.ttf"),
        MEDIUM("TradeGothicBold.ttf"),
        LIGHT("TradeGothicNo.ttf"),
        PROXIMA_NOVA("TradeGothicNo.ttf");

        private final String asset;

        Font(String asset) {
            this.asset = asset;
        }
    }

    private static final Map<Font, Typeface> typefaces = new EnumMap<>(Font.class);

    /** Views that are null are skipped. */
    public static void applyFont(AssetManager assets, Font font, TextView... views) {
        Typeface typeface;
        // The lock makes concurrent first calls load a font only once; the assets argument is used
        // only on that first load.
        synchronized (typefaces) {
            typeface = typefaces.get(font);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(assets, font.asset);
                typefaces.put(font, typeface);
            }
        }
        // The typeface is applied outside the lock.
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
