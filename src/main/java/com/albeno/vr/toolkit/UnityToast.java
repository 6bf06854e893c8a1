/*
 * Shows a toast from any thread by posting its creation to the activity's UI thread.
 */
package com.albeno.vr.toolkit;

import android.app.Activity;
import android.widget.Toast;

public class UnityToast
{
    private boolean isStart = false;
    private Activity mActivity;

    public UnityToast(Activity activity)
    {
        mActivity = activity;;
    }

    public void Show(final String msg, final int time)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // time is passed as the toast duration.
                Toast toast = Toast.makeText(mActivity, msg, time);
                toast.show();
            }
        });
    }
}
