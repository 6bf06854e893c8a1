/*
 * Runs the shared VR Unity player for Gear VR, taking its platform from WithinVRUtils and never
 * treating the build as QA. While the activity is resumed, a main-thread handler runs this
 * activity as a Runnable every two minutes. Each run, and each pause, looks for a pending Google
 * measurement job and replaces it with a copy that can run almost immediately. onResume and
 * onPause must stay paired, since onPause cancels callbacks on the handler that the last onResume
 * created.
 */
package com.altalin.unityvrstartup;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.altalin.contentdownloadplugin.models.within.Platform;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GearVrUnityPlayerActivity extends VRUnityPlayerActivity implements Runnable {

    private Handler handler;

    @Override
    protected boolean isQABuild() {
        return false;
    }

    @Override
    protected Intent getLaunchIntent() {
        return getLaunchIntent(this);
    }

    public static Intent getLaunchIntent(Context context) {
        Intent launchIntent = new Intent(context, GearVrUnityPlayerActivity.class);
        return launchIntent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler = new Handler(Looper.getMainLooper());
        // First run happens two minutes after resuming, and run re-posts itself to keep that
        // interval.
        handler.postDelayed(this, TimeUnit.MINUTES.toMillis(2));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic runs before forcing one last reschedule on the way out.
        handler.removeCallbacks(this);
        MaybeRescheduleJobServiceImmediate();
    }

    @Override
    public void run() {
        MaybeRescheduleJobServiceImmediate();
        handler.postDelayed(this, TimeUnit.MINUTES.toMillis(2));
    }

    private void MaybeRescheduleJobServiceImmediate() {
        // JobScheduler exists only from API 21, so older devices skip this entirely.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        // replace a pending measurement job with one that runs immediately
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName successfulComponent = new ComponentName(getPackageName(),
                "com.google.android.gms.measurement.AppMeasurementJobService");
        JobInfo info = getJob(successfulComponent);
        if(info != null) {
            Log.d("UnityPlayerActivity", "Replacing JobScheduler with our own...");
            // Cancels the pending job first so that scheduling the same id below replaces it
            // rather than failing.
            scheduler.cancel(info.getId());
            JobInfo.Builder builder = new JobInfo.Builder(info.getId(), info.getService());
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // A 1 ms minimum latency and a 1 ms override deadline let the job run almost at once.
            // With NETWORK_TYPE_ANY, any connection is enough.
            builder.setMinimumLatency(1).setOverrideDeadline(1);
            // Copies the original extras and keeps the same id and service, so only the timing and
            // network constraint change.
            builder.setExtras(info.getExtras());
            scheduler.schedule(builder.build());
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    private JobInfo getJob(ComponentName component) {
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for(JobInfo info: scheduler.getAllPendingJobs()) {
            if(info.getService().getClassName().equals(component.getClassName())) {
                return info;
            }
        }
        return null;
    }

    @Override
    protected @NotNull
    Platform getPlatform() {
        return WithinVRUtils.INSTANCE.getPlatform(this);
    }

    @Override
    protected String getDeeplinkFormat() {
        return "https://vrapp.example/watch/gearvr/id/";
    }
}
