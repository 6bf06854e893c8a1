/*
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer). The Unity engine is not
 * rebuilt: this view shows nothing, and the messages that the Android side sends to Unity's game
 * objects are kept, in order, in SENT_MESSAGES and written to the log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** The activity that hosts the player; Unity plug-ins read it by reflection. */
    public static Activity currentActivity;

    /** Every message sent to Unity, oldest first: {gameObject, method, message}. */
    public static final List<String[]> SENT_MESSAGES = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        SENT_MESSAGES.add(new String[]{gameObject, method, message});
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    /** Tells the engine that its activity resumed; the stand-in has no engine to run. */
    public void resume() {
    }

    /** Tells the engine that its activity paused; the stand-in has no engine to stop. */
    public void pause() {
    }

    /** Stops the engine: the player leaves the window. */
    public void quit() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }
}
