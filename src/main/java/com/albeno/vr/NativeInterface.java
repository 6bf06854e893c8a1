/*
 * Bridges a native VR library and Android: it loads the library, forwards each display vsync
 * timestamp to native code through a Choreographer callback, and offers the native side helpers
 * for fullscreen, thread priority, physical screen size and systrace sections. The vsync loop
 * needs startNativeSync first, which sets the shared choreographerObject on the UI thread; doFrame
 * then re-posts itself every frame until stopNativeSync removes the same mySelfe instance.
 */
package com.albeno.vr;

import android.app.Activity;
import android.os.Process;
import android.os.Trace;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.WindowManager;
import android.widget.Toast;

public class NativeInterface implements Choreographer.FrameCallback{
    public static final String TAG = "NativeInterface";
    /**
     * Set only by startNativeSync; stays null until then, so stopNativeSync needs it to have run
     * first.
     */
    public static Choreographer choreographerObject;
    /**
     * Single instance built at class load, so posting and removing the callback refer to the same
     * object.
     */
    public static NativeInterface mySelfe;

    static public native void sendQuatef(float x, float y, float z, float w);
    static public native void getPredictedSensorPose(float[] pose);
    static public native void nativeSensor(float [] a, float [] g, float [] m,float [] ag,long timestamp);
    static public native void nativeVsync(long timeStamp);
    static public native void SetLigthON(boolean enable);

    static
    {
        System.loadLibrary("albenoPlugin");
        // Creating the instance here means it exists as soon as any native method is usable.
        mySelfe = new NativeInterface();
    }
    public void doFrame(long frameTimeNanos)
    {
        nativeVsync(frameTimeNanos);
        // A Choreographer callback fires once, so re-posting keeps nativeVsync running every frame
        // until it is removed.
        choreographerObject.postFrameCallback(this);
    }
    //启动设置全屏
    public static void setMyFullscreen(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int SCREEN_FILL_FLAG = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().addFlags(SCREEN_FILL_FLAG);
            }
        });
    }
    /**
     * Maps pto to an Android nice value and applies it to thread tid; returns 0 on success, -1 for
     * a rejected argument, -2 if the API is missing, -3 on a security failure.
     */
    static public int setThredOrder(final Activity activity, int tid, int pto) {
        int rt;
        int pid;
        Log.d(TAG, "VRManager 1 setSchedFifoStatic tid:" + tid + " pto:" +pto);
        // Example: pto 2 gives -19; a lower nice value means a higher scheduling priority.
        int pri = -17 - pto;
        pid = Process.myPid();
        Log.d(TAG, "VRManager 2 setSchedFifoStatic pid:" + pid + " tid:" + tid + " pto:" + pto);
        try {
            Process.setThreadPriority(tid, pri);
            rt = 0;
            if (rt >= 0) {
                Log.d(TAG, "VRManager set thread priority to " + pto + "rt:" + rt);
            } else {
                Log.d(TAG, "VRManager failed to set thread priority rt:" + rt);
                return -1;
            }
            return 0;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "VRManager failed to set thread priority: " + e);
            return -1;
        } catch (NoSuchMethodError e) {
            Log.d(TAG, "VRManager Thread priority API does not exist");
            return -2;
        } catch (SecurityException e) {
            Log.d(TAG, "VRManager Thread priority security exception");
            // Make sure the user is aware the app is not properly signed
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = "VRManager Security exception: make sure your application is signed for VR.";

                    Toast toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            // Busy-wait so that the user sees this message
            long startTime = System.currentTimeMillis();
            while(((System.currentTimeMillis()-startTime)) < 5000) {
                // do nothing for 5 sec
            }
            return -3;
        }
    }
    /**
     * Ignores the activity and always returns the same four-element array.
     */
    static public int[] getDevicesLevels(final Activity activity){
        return new int[]{0x2, 0x2, 0x2, 0x2};
    }
    /**
     * Ignores all arguments and always returns the same fixed array.
     */
    static public int[] setDevicesLevels(final Activity activity,int cpuLevel,int gpuLevel){
        return new int[]{0x2, 0x2, 0x1, 0x1};
    }
    static public float getMyScreenWidth(final Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float xdpi = outMetrics.xdpi;
        // widthPixels / xdpi gives inches, and 0.0254 converts to meters; e.g. 1440 px at 480 dpi
        // is 3 in, or 0.0762 m.
        return (widthPixels / xdpi * 0.0254f);
    }
    static public float getMyScreenHeight(final Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        float heightPixels = outMetrics.heightPixels;
        float ydpi = outMetrics.ydpi;
        return (heightPixels / ydpi * 0.0254f);
    }
    static public void startNativeSync(final Activity act)
    {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                choreographerObject = Choreographer.getInstance();
                // Removing first means a repeated start leaves one registration instead of two
                // callbacks per frame.
                choreographerObject.removeFrameCallback(mySelfe);
                choreographerObject.postFrameCallback(mySelfe);
            }
        });
    }
    static public void stopNativeSync(final Activity act)
    {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, matching the thread whose Choreographer was stored at
                // start.
                choreographerObject.removeFrameCallback(mySelfe);
            }
        });
    }
    public static void TraceMethodStart(String methodName){
        // Each call must be matched by TraceMethodEnd on the same thread, since sections nest per
        // thread.
        Trace.beginSection(methodName);
    }
    public static void TraceMethodEnd(){
        Trace.endSection();
    }
    public static void TraceMethodCounter(String counterName, int counterValue){
        // Publishes counterValue under counterName, with 0L passed as the trace tag.
        Trace.traceCounter(0L, counterName, counterValue);
    }
}
