package com.altalin.vrsecardboard.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.altalin.contentdownloadplugin.models.within.Subtitles;

import java.util.Locale;

/**
 * Bitmaps for the 3-D panels: a view as drawn, a subtitle line and the countdown. The text is white
 * with a dark shadow on a transparent background, so it stays readable over any video.
 */
public class TitleUtil {
    private static final int SUBTITLE_WIDTH = 1024;
    private static final int SUBTITLE_PADDING = 16;
    private static final float SUBTITLE_TEXT_SIZE = 64f;
    private static final int COUNTDOWN_WIDTH = 1024;
    private static final int COUNTDOWN_HEIGHT = 256;
    private static final float COUNTDOWN_TEXT_SIZE = 128f;

    /**
     * The view as drawn at its current size; a view of no size gives a single transparent pixel.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The line's text in the language, centred and wrapped to SUBTITLE_WIDTH; as tall as its lines.
     */
    public static Bitmap createSubtitleImage(Subtitles.Subtitle subtitle, String language) {
        String text = subtitle.getText().get(language);
        TextPaint paint = textPaint(SUBTITLE_TEXT_SIZE);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, SUBTITLE_WIDTH - 2 * SUBTITLE_PADDING)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        Bitmap bitmap = Bitmap.createBitmap(SUBTITLE_WIDTH, layout.getHeight() + 2 * SUBTITLE_PADDING, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(SUBTITLE_PADDING, SUBTITLE_PADDING);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * The time left as dd:hh:mm:ss, centred in a bitmap four times as wide as it is tall.
     */
    public static Bitmap createCountdownImage(long days, long hours, long minutes, long seconds) {
        TextPaint paint = textPaint(COUNTDOWN_TEXT_SIZE);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap bitmap = Bitmap.createBitmap(COUNTDOWN_WIDTH, COUNTDOWN_HEIGHT, Bitmap.Config.ARGB_8888);
        float baseline = (COUNTDOWN_HEIGHT - paint.ascent() - paint.descent()) / 2f;
        new Canvas(bitmap).drawText(String.format(Locale.US, "%02d:%02d:%02d:%02d", days, hours, minutes, seconds),
                COUNTDOWN_WIDTH / 2f, baseline, paint);
        return bitmap;
    }

    private static TextPaint textPaint(float textSize) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setShadowLayer(6f, 0f, 0f, Color.BLACK);
        return paint;
    }
}
