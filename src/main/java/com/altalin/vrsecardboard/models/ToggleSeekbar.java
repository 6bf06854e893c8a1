package com.altalin.vrsecardboard.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar whose seeking by touch can be switched off; it then still shows the progress.
 */
public class ToggleSeekbar extends SeekBar {
    private boolean seekingEnabled = true;

    public ToggleSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekingEnabled(boolean seekingEnabled) {
        this.seekingEnabled = seekingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return seekingEnabled && super.onTouchEvent(event);
    }
}
