/*
 * Plays downloaded content from files on the device through an Android MediaPlayer, filling in the
 * playback hooks of its base activity. Launch intents carry the ContentLocal record, the stereo
 * flag and Daydream flags, and onCreateContent reads the record back and sends an analytics event.
 * setupVideoPlayer creates or resets the single mediaPlayer, points it at one camera's video file
 * under the content's path, and wires the seek and completion listeners; with sequential playback,
 * each camera's completion starts the next one. Audio is loaded and played by native code, and
 * syncAudioVideo pulls the video toward the native audio position by pausing or seeking.
 */
package com.altalin.vrsecardboard.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.Content;
import com.altalin.vrsecardboard.models.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.VideoFormat;
import com.altalin.vrsecardboard.tasks.ReadContentTask;
import com.altalin.vrsecardboard.util.VRSEUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PlayLocalContentActivity extends PlayContentBaseActivity {

    /**
     * Set in onCreateContent; getCameras, getPlayback, getMovie and the audio loaders dereference
     * it, so they can only run after that.
     */
    ContentLocal mContentLocal;
    /**
     * Stays null until setupVideoPlayer runs; getVideoPosition, getVideoDuration, seekTo and
     * startVideoPlayback use it without a null check, so they need a player that has been set up.
     */
    MediaPlayer mediaPlayer = null;

    private long totalPlayTime = 0;
    private long furthestWatched = 0;

    /**
     * Taken from the application in onCreateContent, using the daydream flag to pick the tracker.
     */
    Tracker tracker;
    /**
     * The Daydream and started-from-VR extras are added only when a Daydream headset is in use;
     * FLAG_ACTIVITY_FORWARD_RESULT hands any result of the player back to the caller's own caller.
     */
    public static Intent getLaunchIntent(Context context, ContentLocal content, boolean stereo){
        final Intent intent = new Intent(context, PlayLocalContentActivity.class);
        if (VRSEUtil.usingDaydreamHMD(context)) {
            intent.putExtra(KEY_DAYDREAM, true);
            intent.putExtra(KEY_STARTED_FROM_VR, true);
        }
        intent.putExtra(KEY_CONTENT, content);
        intent.putExtra(KEY_STEREO, stereo);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return intent;
    }

    /**
     * Looks the content up by id through ContentManager; if the extra read back in onCreateContent
     * is null, the exception there is caught and errorAndFinish ends the activity.
     */
    public static Intent getLaunchIntent(Context context, int id, boolean stereo){
        final Intent intent = new Intent(context, PlayLocalContentActivity.class);
        if (VRSEUtil.usingDaydreamHMD(context)) {
            intent.putExtra(KEY_DAYDREAM, true);
            intent.putExtra(KEY_STARTED_FROM_VR, true);
        }
        intent.putExtra(KEY_CONTENT, ContentManager.getInstance().getContentLocalById(id));
        intent.putExtra(KEY_STEREO, stereo);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return intent;
    }

    /**
     * Same as the first overload, plus the feature background value stored under KEY_FEATURE_BG.
     */
    public static Intent getLaunchIntent(Context context, ContentLocal content, boolean stereo, int fBg){
        final Intent intent = new Intent(context, PlayLocalContentActivity.class);
        if (VRSEUtil.usingDaydreamHMD(context)) {
            intent.putExtra(KEY_DAYDREAM, true);
            intent.putExtra(KEY_STARTED_FROM_VR, true);
        }
        intent.putExtra(KEY_CONTENT, content);
        intent.putExtra(KEY_STEREO, stereo);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra(KEY_FEATURE_BG, fBg);
        return intent;
    }

    /**
     * Reads the stored content list on a background task, then in onPostExecute starts the player
     * for each entry whose id matches, always flagged as Daydream and started from VR, with the
     * controller orientation floats passed as an array. A null list or no match starts nothing.
     */
    public static void startLocalUnityPlayback(final Context context, final int id, final boolean stereo, final float... controllerOrientation) {
        Log.d("AndroidNativePlayback", "startLocalUnityPlayback");
        new ReadContentTask(){
            @Override
            protected void onPostExecute(ArrayList<ContentLocal> contentLocals) {
                if (contentLocals != null) {
                    for (ContentLocal content : contentLocals) {
                        if (content.getId() == id) {
                            final Intent intent = new Intent(context, PlayLocalContentActivity.class);
                            intent.putExtra(KEY_CONTENT, content);
                            intent.putExtra(KEY_STEREO, stereo);
                            intent.putExtra(KEY_STARTED_FROM_VR, true);
                            intent.putExtra(KEY_DAYDREAM, true);
                            intent.putExtra(KEY_DAYDREAM_CONTROLLER, controllerOrientation);
                            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Frees the player's resources; the field itself keeps its reference.
     */
    @Override
    void onDestroyVideo(){
        if (mediaPlayer != null){
            mediaPlayer.release();
        }
    }

    @Override
    boolean isPlayerLoaded() {
        return mediaPlayer != null;
    }

    @Override
    int getVideoPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    protected int getVideoDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Pausing, seeking to 0 and starting again restarts the current video from its beginning; with
     * no player it only logs.
     */
    @Override
    void replayVideo() {
        log.d ("replayVideo()");
        if (mediaPlayer == null){
            log.d ("mediaPlayer == null");

        } else {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();

        }
    }

    @Override
    void pauseVideo() {
        log.d ("pauseVideo");
        if (mediaPlayer != null) {
            log.d ("pauseVideo", "pausing video");
            mediaPlayer.pause();
        }
    }

    @Override
    void seekTo(int msec) {
        // After playback has finished, the base replayMovie runs first so the seek applies to a
        // restarted movie.
        if (mPlaybackComplete) {
            replayMovie();
        }
        mediaPlayer.seekTo(msec);
    }

    @Override
    void startVideoPlayback() {
        mediaPlayer.start();
    }

    /**
     * Called repeatedly by mVideoSyncRunnable; the runnable is stopped when the video is not
     * playing or its position can't be read (IllegalStateException). The difference is audio minus
     * video, in milliseconds, and a gap of 60 ms or less either way counts as in sync and clears
     * mSyncRecheck.
     */
    @Override
    protected void syncAudioVideo(){
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mVideoSyncRunnable.killMyself();
            } else {
                int audioPosition = NativeInterfaceActivity.nativeGetAudioPosition();
                final int videoPosition;
                try {
                    videoPosition = mediaPlayer.getCurrentPosition();
                } catch (IllegalStateException e) {
                    mVideoSyncRunnable.killMyself();
                    return;
                }
                log.d ("syncAudioVideo video position " + videoPosition);
                final int difference = audioPosition - videoPosition;
                log.d("syncAudioVideo video audio position difference = " + difference);
                // Video ahead of audio: pause it for exactly the gap, e.g. audio 1000 and video
                // 1100 give -100, so the video restarts after 100 ms.
                if (difference < -60) {
                    log.d ("syncVideo pause");
                    mediaPlayer.pause();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mediaPlayer.start();
                            } catch (IllegalStateException e){
                                log.e(e, "syncVideo : run");
                            }
                        }
                    }, -difference);
                } else if (difference > 60) {
                    final long seekTimeStart = System.currentTimeMillis();
                    // Video behind audio: a gap over 110 ms seeks at once, while a smaller gap
                    // must show up on two calls in a row. For example, a gap of 80 only sets
                    // mSyncRecheck; if the next call still sees over 60, it seeks.
                    if (mSyncRecheck || difference > 110) {
                        mSyncRecheck = false;
                        // A one-shot listener runs the sync again once the seek lands, then puts
                        // back the default listener so later seeks only log.
                        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(final MediaPlayer player) {
                                log.d("seek duration=" + (System.currentTimeMillis() - seekTimeStart));
                                syncAudioVideo();
                                mediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
                            }
                        });

                        log.d ("syncVideo seekTo " + (audioPosition + 200));
                        // The target is 200 ms past the audio position read before the seek; if
                        // that overshoots by more than 60 ms, the follow-up sync pauses the video
                        // until audio catches up.
                        mediaPlayer.seekTo(audioPosition + 200);
                    } else {
                        mSyncRecheck = true;
                    }
                } else {
                    mSyncRecheck = false;
                }
            }
        }
    }

    /**
     * The first call creates the player, binds mGlobe as the size listener, sets its movie surface
     * and turns looping off. Later calls reset the existing player, and a player that refuses
     * reset with IllegalStateException is replaced by a new one set up the same way. prepare()
     * runs synchronously, and the player is left prepared but not started. Returns false only when
     * prepare fails; an IOException from setDataSource is only logged, so that case surfaces
     * through prepare.
     */
    @Override
    boolean setupVideoPlayer(final int index, final int seekPos) {
        log.d("setupVideoPlayer " + index);

        final String movieFilePath = getMovie(index);
        boolean surfaceAvailable = true;
        if (mediaPlayer == null) {
            log.d("MediaPlayer.create");
            synchronized(this) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setOnVideoSizeChangedListener(mGlobe);
            mediaPlayer.setSurface(mGlobe.getMovieSurface());
            mediaPlayer.setLooping(false);
        } else {
            try {
                mediaPlayer.reset();
            } catch (IllegalStateException e) {
                log.e(e, "startMovie", "mediaPlayer.reset()");
                synchronized(this) {
                    mediaPlayer = new MediaPlayer();
                }
                mediaPlayer.setOnVideoSizeChangedListener(mGlobe);
                mediaPlayer.setSurface(mGlobe.getMovieSurface());
                mediaPlayer.setLooping(false);
            }
        }

        try {
            log.d ("mediaPlayer.setDataSource()");
            mediaPlayer.setDataSource(movieFilePath);

        } catch (IOException e) {
            log.e ("mediaPlayer.setDataSource failed");
        }
        try {
            log.d ("mediaPlayer.prepare");
            mediaPlayer.prepare();

        } catch (IOException |  IllegalStateException e) {
            log.e ("mediaPlayer.prepare failed:" + e.getMessage());
            return false;
        }

        log.d ("mediaPlayer.start");

        // A positive seekPos installs a one-time listener that logs how far the landed position is
        // from the request, then reverts to the default listener.
        if (seekPos > 0) {
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    log.d("startMovie : onSeekComplete : seek=" + seekPos + " position=" + mp.getCurrentPosition() + " diff=" + (seekPos - mp.getCurrentPosition()));
                    mp.setOnSeekCompleteListener(mSeekCompleteListener);
                }
            });

            mediaPlayer.seekTo(seekPos);
        } else {
            mediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        }

        // In sequential mode every camera except the last chains to the next when it finishes.
        // With three cameras, indexes 0 and 1 run the base completion hook, load audio for index+1
        // and start it at 0, while index 2 only gets the plain completion listener.
        if (getPlayback().equals("sequential") && index < getCameras().size()-1) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoCompleteListener.onCompletion(mp);
                    loadAudio(index+1);
                    startMovie(index+1, 0);
                }
            });
        } else {
            mediaPlayer.setOnCompletionListener(videoCompleteListener);
        }

        setSeekingEnabled(true);

        return surfaceAvailable;
    }

    @Override
    boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Any exception from seeking is logged and ignored, including a missing player.
     */
    @Override
    protected void onSeekBarScrub(int progress) {
        try {
            mediaPlayer.seekTo(progress);

        } catch (Exception e) {
            log.e("onSeekBarScrub", e);
        }
    }

    /**
     * Pauses video while the seek bar is dragged; the video restarts in stopSeeking.
     */
    @Override
    protected void startSeeking() {
        if (mediaPlayer != null) {
            log.d ("movie paused");
            mediaPlayer.pause();
        }
    }

    /**
     * Video always restarts here, and the play-button state read first decides whether it stays
     * playing. With sound, after 250 ms, and only if the video is then playing, the native audio
     * is moved to the video position and turned on, then the movie is paused again if the button
     * was not in its play state. The sync runnable starts with a 500 ms delay.
     */
    @Override
    protected void stopSeeking(int progress) {
        if (mediaPlayer != null) {
            final boolean shouldResume = getPlayButtonState();
            log.d("stopSeeking", "shouldResume="+shouldResume);
            mediaPlayer.start();

            if (useSound()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //make sure we're playing
                        if (mediaPlayer.isPlaying()) {
                            final int position = getVideoPosition();
                            log.d("stopSeeking", "audio seek=" + position);
                            NativeInterfaceActivity.nativeSeekAudio(position);
                            NativeInterfaceActivity.nativeSetAudioPlayback(true);

                            if (!shouldResume) {
                                pauseMovie();
                            }
                        }
                    }
                }, 250);

                mVideoSyncRunnable.start(500);
            }
        }
    }

    @Override
    public void onCreateContent() {
        log.d("onCreateContent");
        // Exceptions are caught so that missing or unreadable content reaches the null check below
        // and errorAndFinish, instead of crashing.
        try {
            //Define the Analytics Tracker.
            tracker = VRSEApplication.getInstance().getTracker(daydream);
            mContentLocal = (ContentLocal) getIntent().getSerializableExtra(KEY_CONTENT);
            // Content with an event id is marked as advent.
            if(mContentLocal.getEventId()!=null) {
                log.d("DaydreamPlayLocalContentActivity", "isAdvent=true");
                setIsAdvent(true);
            } else {
                log.d("isAdvent = no eventID ");
            }
            // The native audio side is given the content's sample rate before any audio is loaded.
            NativeInterfaceActivity.nativeSetSampleRate(mContentLocal.getAudioSampleRate());
        } catch(Exception e){
            e.printStackTrace();
        }
        if (mContentLocal == null) {

            errorAndFinish();

        } else {
            // Send an event Hit. Sending information via a custom dimensions.
            String resolution = "HD";
            if(StoreManager.is4KCapable(this)) {
                resolution = "UHD";
            }
            // Only the first camera's format is reported, so content needs at least one camera.
            String format = mContentLocal.getCameras().get(0).getVideoFormat();
            String deliveryType = "downloaded";
            String viewMode = mPlayStereo ? "vr" : "magic window";
            // Custom dimensions 1 to 4 carry resolution (UHD on 4K-capable devices, else HD),
            // video format, delivery type and view mode; the label is "id - title".
            tracker.send(new HitBuilders.EventBuilder()
                    .setCustomDimension(1, resolution)
                    .setCustomDimension(2, format)
                    .setCustomDimension(3, deliveryType)
                    .setCustomDimension(4, viewMode)
                    .setCategory(getString(R.string.analytics_category_play))
                    .setAction(getString(mPlayStereo ? R.string.analytics_action_stereo : R.string.analytics_action_mono))
                    .setLabel(mContentLocal.getId() + " - " + mContentLocal.getTitle())
                    .build());
        }
    }

    /**
     * True only when the camera lists at least one audio file; a null or empty array means no
     * sound.
     */
    @Override
    protected boolean useSound(final int index){
        return !(getCameras().get(index).getAudio() == null || getCameras().get(index).getAudio().length <= 0);

    }

    @Override
    protected ArrayList<Camera> getCameras() {
        return mContentLocal.getCameras();
    }

    @Override
    protected String getPlayback() {
        return mContentLocal.getPlayback();
    }

    @Override
    protected String getMovie(int cameraId) {
        return getVideoFilePath(mContentLocal, cameraId);
    }

    /**
     * Gated on camera 0 having audio, it gathers the audio files of every camera in camera order,
     * skipping cameras with none, and hands them to native code as one array. For example, camera
     * 0 with a.wav, camera 1 with none and camera 2 with b.wav and c.wav give paths for a, b, c in
     * that order.
     */
    @Override
    protected void loadAudio(){
        if (useSound(0)) {
            final ArrayList<Camera> cameras = getCameras();
            final ArrayList<String> cameraPaths = new ArrayList<String>();
            for (int i = 0; i < cameras.size(); i++) {
                if (cameras.get(i).getAudio() == null) continue;
                for (String audioFile : cameras.get(i).getAudio())
                    cameraPaths.add(getContentFilePath(mContentLocal, audioFile));
            }
            final String[] audioFiles = new String[cameraPaths.size()];
            cameraPaths.toArray(audioFiles);

            NativeInterfaceActivity.nativeLoadAudio(audioFiles);
        }
    }

    /**
     * Loads only the given camera's audio, as used when sequential playback moves to the next
     * camera.
     */
    @Override
    protected void loadAudio(int index){
        if (useSound(index)) {
            final Camera camera = getCameras().get(index);
            final ArrayList<String> cameraPaths = new ArrayList<String>();
            for (String audioFile : camera.getAudio()) {
                cameraPaths.add(getContentFilePath(mContentLocal, audioFile));
            }
            final String[] audioFiles = new String[cameraPaths.size()];
            cameraPaths.toArray(audioFiles);

            NativeInterfaceActivity.nativeLoadAudio(audioFiles);
        }
    }

    /**
     * Default completion listener; it only reports the end of playback to the base activity.
     */
    private MediaPlayer.OnCompletionListener videoCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onPlaybackComplete();
        }
    };

    /**
     * The camera's video file name is joined to the content's folder path.
     */
    protected String getVideoFilePath(ContentLocal content, int index){
        return content.getPath() + File.separator + content.getCameras().get(index).getVideo();
    }

    private String getContentFilePath(ContentLocal content, String file){
        return content.getPath() + File.separator + file;
    }

    @Override
    protected Content getContent() {
        return mContentLocal;
    }

    @Override
    protected int numberOfTimesBuffering() {
        //Local videos don't need to buffer
        return 0;
    }

    /**
     * Default seek listener that only logs where the seek landed; one-shot listeners restore it
     * after they run.
     */
    MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            log.d("mediaPlay seek location=" + mp.getCurrentPosition());
        }
    };

    @Override
    protected void onStartContentTrigger() {
        startContent();
    }

    /**
     * Each camera carries its own format string, turned into a VideoFormat by the base parser.
     */
    @Override
    protected VideoFormat getVideoFormat(int index) {
        String mode = getCameras().get(index).getVideoFormat();
        return parseVideoFormat(mode);
    }
}
