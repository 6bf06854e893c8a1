/*
 * Stand-in for the activity that the Unity VR app exports (com.within.testing01.UnityPlayerActivity):
 * it shows the stand-in UnityPlayer, since the Unity engine itself is not rebuilt.
 */
package com.within.testing01;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new UnityPlayer(this));
    }
}
