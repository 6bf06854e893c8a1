/*
 * Loads an image URL with Glide into each given view that is an ImageView and skips all other
 * views.
 */
package com.altalin.vrsecardboard.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * Loads the configured background image into the screen's background image views.
 */
public class BackgroundUtil {
    public static void loadBGImage(Context context, String url, boolean centerCrop, View... targets) {
        for (View target : targets) {
            if (target instanceof ImageView) {
                // Each view gets its own request, cropped to fill the view when centerCrop is set
                // and fitted inside it otherwise.
                DrawableRequestBuilder<String> request = Glide.with(context).load(url);
                (centerCrop ? request.centerCrop() : request.fitCenter()).into((ImageView) target);
            }
        }
    }
}
