/*
 * A countdown display of days, hours, minutes and seconds, inflated from `timer_view` into this
 * vertical `LinearLayout`. Every constructor picks tablet or phone sizes and calls `init`. `init`
 * finds the four digit views and their labels, then applies fonts and text sizes.
 * `setTimeRemaining` writes the values as two-digit text. `setTextSize` and `setColor` restyle the
 * same views afterwards, so they only work once `init` has run.
 */
package com.altalin.vrsecardboard.advents;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;

import java.util.Locale;

public class AdventTimerView extends LinearLayout {
    private TextView daysView;
    private TextView hoursView;
    private TextView minutesView;
    private TextView secondsView;

    public AdventTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // `TextView.setTextSize(float)` is in scaled pixels: 60 for digits and 20 for labels on
        // tablets, 22 and 8 otherwise.
        if(VRSEUtil.isTablet()) {
            init(60.f, 20.f);
        } else {
            init(22.0f, 8.0f);
        }
    }

    public AdventTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(VRSEUtil.isTablet()) {
            init(60.f, 20.f);
        } else {
            init(22.0f, 8.0f);
        }
    }

    public AdventTimerView(Context context) {
        super(context);
        if(VRSEUtil.isTablet()) {
            init(60.f, 20.f);
        } else {
            init(22.0f, 8.0f);
        }
    }

    private void init(float timerTextSize, float labelTextSize) {
        setOrientation(VERTICAL);
        // `inflate` attaches the layout to this view, so it has to come before the `findViewById`
        // lookups below.
        inflate(getContext(), R.layout.timer_view, this);
        daysView = findViewById(R.id.daysView);
        daysView.setTextSize(timerTextSize);
        hoursView = findViewById(R.id.hoursView);
        hoursView.setTextSize(timerTextSize);
        minutesView = findViewById(R.id.minutesView);
        minutesView.setTextSize(timerTextSize);
        secondsView = findViewById(R.id.secondsView);
        secondsView.setTextSize(timerTextSize);

        // Digits get the medium font and labels the default font.
        FontUtil.applyFont(getContext().getAssets(), FontUtil.Font.MEDIUM, daysView, hoursView, minutesView, secondsView);
        FontUtil.applyFont(getContext().getAssets(), FontUtil.Font.DEFAULT, (TextView)findViewById(R.id.daysLabel), (TextView)findViewById(R.id.hoursLabel), (TextView)findViewById(R.id.minutesLabel), (TextView)findViewById(R.id.secondsLabel));

        ((TextView)findViewById(R.id.daysLabel)).setTextSize(labelTextSize);
        ((TextView)findViewById(R.id.hoursLabel)).setTextSize(labelTextSize);
        ((TextView)findViewById(R.id.minutesLabel)).setTextSize(labelTextSize);
        ((TextView)findViewById(R.id.secondsLabel)).setTextSize(labelTextSize);
    }

    /**
     * The caller splits the remaining time; nothing here carries overflow between units, so 90
     * seconds shows as "90".
     */
    public void setTimeRemaining(long days, long hours, long minutes, long seconds) {
        // `%02d` pads to two digits (5 becomes "05") and prints longer values in full (123 stays
        // "123"). `Locale.US` keeps ASCII digits whatever the device locale.
        daysView.setText(String.format(Locale.US, "%02d", days));
        hoursView.setText(String.format(Locale.US, "%02d", hours));
        minutesView.setText(String.format(Locale.US, "%02d", minutes));
        secondsView.setText(String.format(Locale.US, "%02d", seconds));
    }

    /**
     * Change the advent timer text sizes
     * @param timerTextSize value for the timer digit sizes
     * @param labelTextSize value for the text label sizes
     */
    public void setTextSize(float timerTextSize, float labelTextSize) {
        daysView.setTextSize(timerTextSize);
        hoursView.setTextSize(timerTextSize);
        minutesView.setTextSize(timerTextSize);
        secondsView.setTextSize(timerTextSize);

        ((TextView)findViewById(R.id.daysLabel)).setTextSize(labelTextSize);
        ((TextView)findViewById(R.id.hoursLabel)).setTextSize(labelTextSize);
        ((TextView)findViewById(R.id.minutesLabel)).setTextSize(labelTextSize);
        ((TextView)findViewById(R.id.secondsLabel)).setTextSize(labelTextSize);
    }

    /**
     * Set color of advent timer
     * @param color hexidecimal color string in the form of #000000 or #000, #FFFFFF or #FFF
     */
    public void setColor(String color) {
        // A `null` color falls back to white. `Color.parseColor` throws `IllegalArgumentException`
        // for a string it cannot read.
        int col = Color.parseColor(color == null ? "#FFFFFF" : color);
        daysView.setTextColor(col);
        hoursView.setTextColor(col);
        minutesView.setTextColor(col);
        secondsView.setTextColor(col);
        ((TextView)findViewById(R.id.daysLabel)).setTextColor(col);
        ((TextView)findViewById(R.id.hoursLabel)).setTextColor(col);
        ((TextView)findViewById(R.id.minutesLabel)).setTextColor(col);
        ((TextView)findViewById(R.id.secondsLabel)).setTextColor(col);
        ((LinearLayout)findViewById(R.id.textLayout)).getDividerDrawable().setColorFilter(col, PorterDuff.Mode.MULTIPLY);
        ((LinearLayout)findViewById(R.id.timeLayout)).getDividerDrawable().setColorFilter(col, PorterDuff.Mode.MULTIPLY);

    }
}
