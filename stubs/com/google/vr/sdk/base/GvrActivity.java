/*
 * Stand-in for the Google VR SDK's activity (com.google.vr.sdk.base.GvrActivity): it shows its
 * GvrView when the view has no parent yet, resumes and pauses it with itself, and receives the
 * view's Cardboard trigger.
 */
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity {
    private GvrView gvrView;

    public void setGvrView(GvrView gvrView) {
        this.gvrView = gvrView;
        if (gvrView.getParent() == null) setContentView(gvrView);
    }

    public GvrView getGvrView() {
        return gvrView;
    }

    /** Called on each Cardboard trigger; does nothing here. */
    public void onCardboardTrigger() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gvrView != null) gvrView.onResume();
    }

    @Override
    protected void onPause() {
        if (gvrView != null) gvrView.onPause();
        super.onPause();
    }
}
