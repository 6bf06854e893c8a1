/*
 * Reads a JSON config file from external storage on a background thread and passes its text to the
 * main thread through a Handler, which sets a debug flag from it. The reader thread starts in the
 * constructor and posts a READOVER message whose obj is the file text. The handler parses that
 * text and stores its boolean "debug" key, which isDebug() then reports. If an IOException occurs,
 * an EXCEPTION message is posted first, and READOVER still follows with an empty string.
 */
package com.albeno.vr.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugController {
    public static final int READOVER = 16;
    public static final int EXCEPTION = 32;

    private static final String LOGPATH = "/sdcard/debugconfig.txt";

    private Handler mHandler;
    /**
     * Starts false and is written only on the main thread. A missing file, empty text, bad JSON or
     * a missing "debug" key all leave it unchanged.
     */
    private boolean debug = false;

    public DebugController(Context context){

        // Bound to the main looper, so obtainfile and the write to debug run on the UI thread
        // rather than the reader thread.
        mHandler = new Handler(context.getMainLooper())
        {
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case READOVER:
                        String filejson = (String)msg.obj;
                        obtainfile(filejson);
                    default:
                        break;
                }
            }
        };

        // Reading begins here, so isDebug can still return false right after construction until
        // READOVER has been handled.
        Thread thread = new Thread(new ReadLogThread());
        thread.start();
    }

    private void obtainfile(String filejson){
        if(!TextUtils.isEmpty(filejson)) {
            JSONObject jsonfile;
            try {
                jsonfile = new JSONObject(filejson);
                debug = jsonfile.getBoolean("debug");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isDebug(){
        return debug;
    }

    private String readSDFile(String fileName) throws IOException {
        String res = "";

        File file = new File(LOGPATH);
        // A missing file yields an empty string, which obtainfile skips.
        if (!file.exists())
            return res;

        FileInputStream fis = new FileInputStream(file);
        int length = fis.available();

        byte [] buffer = new byte[length];
        fis.read(buffer);

        res = new String(buffer, "UTF-8");

        fis.close();
        return res;
    }

    class ReadLogThread implements Runnable {
        public void run()
        {
            String filejson = "";
            try {
                filejson = readSDFile(LOGPATH);
            } catch (IOException e) {
                e.printStackTrace();
                // The handler has no case for EXCEPTION, so only the READOVER message that follows
                // is handled.
                mHandler.sendEmptyMessage(EXCEPTION);
            }
            Message msg = mHandler.obtainMessage(READOVER);
            msg.obj = filejson;
            mHandler.sendMessage(msg);
        }
    }
}
