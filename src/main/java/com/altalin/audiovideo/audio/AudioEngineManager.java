package com.altalin.audiovideo.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.altalin.audiovideo.SedPlayer;
import com.altalin.audiovideo.players.BasePlayer;
import com.altalin.audiovideo.utils.AudioConnectionUtil;
import com.altalin.audiovideo.utils.SELogUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Drives the audio engine and keeps its playback in sync with the video player.
 */

public class AudioEngineManager implements AudioCapabilitiesReceiver.Listener, AudioConnectionUtil.AudioChangeCallback {

    // after this number of mills, it will sync again.
    private static final int VIDEO_SYNC_DELAY = 10000;
    protected Context context;
    protected SELogUtil log = new SELogUtil(getClass().getSimpleName());
    /**
     * Runnable to keep the music in sync.
     */
    private VideoSyncRunnable mVideoSyncRunnable = new VideoSyncRunnable();
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private AudioConnectionUtil audioConnectionUtil;
    private int offset;
    private boolean bUseOffset;
    AudioEngine mAudioEngine;
    AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new android.media.AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d("mAudioFocusChangeListen", "audio focus changed " + focusChange);
        }
    };
    Handler mHandler = new Handler();
    private BasePlayer player;
    private final ArrayList<String> audioPaths;
    private final UUID tag;

    /**
     * Builds and starts the engine before init() registers the receivers, so a failing start
     * throws here with nothing registered. The offset stays 0 until the audio route reports one.
     */
    public AudioEngineManager(Context context, BasePlayer player, ArrayList<String> audioPaths) throws Exception {
        this.context = context;
        this.player = player;
        this.audioPaths = audioPaths;
        // unique tag for this audio engine instance
        tag = UUID.randomUUID();
        prepareAudioEngine();
        init();
    }

    public void mute() {
        /*mute the audio engine only, not the player*/
        mAudioEngine.mute();
    }

    /**
     * Picks up the current route offset once the player is ready. bUseOffset is always true after
     * init().
     */
    public void playerPrepared() {
        if (bUseOffset) {
            setOffset(audioConnectionUtil.getOffset());
        }
    }

    private void prepareAudioEngine() throws Exception {
        mAudioEngine = new AudioEngine(context, audioPaths, tag.toString());
        mAudioEngine.start();
    }

    public void init() {
        log.d("init");

        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(context.getApplicationContext(), this);
        audioCapabilitiesReceiver.register();
        audioConnectionUtil = new AudioConnectionUtil(context.getApplicationContext());
        bUseOffset = true;
        if (bUseOffset) {
            audioConnectionUtil.setupAudioRouteListener(this);
        }
    }

    /**
     * killMyself() clears every pending post on mHandler, including a delayed video restart queued
     * by syncAudioVideo.
     */
    public void onDestroy() {
        mAudioEngine.destroy();
        mVideoSyncRunnable.killMyself();
        audioCapabilitiesReceiver.unregister();
        audioConnectionUtil.destroy();

    }

    public void setAudioAngle(float eyeX, float eyeY) {
        mAudioEngine.setAudioAngle(eyeX, eyeY);
    }

    public void pauseAudio() {
        log.d("pauseAudio");
        mAudioEngine.setPlayback(false);
        // Stopping the sync loop here also stops run() from reposting itself when syncAudioVideo
        // pauses.
        killVideoSyncRunnable();

    }

    public void stopAudio() {
        log.d("stopAudio");
        pauseAudio();
        mAudioEngine.seekTo(0, true);
        killVideoSyncRunnable();

    }

    public void seekAudio(int vidPos) {
        log.d("seekAudio");
        // The engine runs ahead of the video by the offset. With an offset of 150 and vidPos 2000,
        // the engine seeks to 2150. getAudioPosition() undoes this.
        mAudioEngine.seekTo(vidPos + getOffset(), true);
    }

    public void playAudio() {
        log.d("playAudio");
        mAudioEngine.setPlayback(true);
        // The first check comes after 1 s and then every VIDEO_SYNC_DELAY. start() does nothing
        // while the loop is already running.
        startVideoSyncRunnable(1000);
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // nothing yet
    }

    @Override
    public void onAudioRouteChanged(int offsetMs) {
        // Only stored here. The new offset takes effect on the next seek or position read.
        setOffset(offsetMs);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isPlaying() {
        return mAudioEngine.isPlaying();
    }

    public long getAudioPosition() {
        return mAudioEngine.getPosition() - getOffset();
    }

    private void killVideoSyncRunnable() {
        //only kill the runnable
        mVideoSyncRunnable.killMyself();
    }

    private void startVideoSyncRunnable(final int delay) {
        /**
         * video can be killed, but this should make sure it gets restarted
         */
        mVideoSyncRunnable.start(delay);
    }

    /**
     * Runnable to keep the music in sync.
     */
    private class VideoSyncRunnable implements Runnable {

        // this function runs after each delay check to see if the video is playing or not,
        // then sets the music appropriately.

        private boolean killMe = true;
        // bumped by start(), so run() can tell when it was re-armed while syncing
        private int armCount;

        /**
         * killMe is checked again after syncAudioVideo, which may pause or kill the loop. Without
         * that check a killed loop would post itself again.
         */
        @Override
        public void run() {
            synchronized (this) {
                if (!killMe) {
                    int armed = armCount;
                    try {
                        syncAudioVideo();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (!killMe && armed == armCount) {
                        mHandler.postDelayed(this, VIDEO_SYNC_DELAY);
                    } else {
                        log.d("VideoSyncRunnable", "run", "killed before postDelayed");
                    }
                } else {
                    log.d("VideoSyncRunnable", "run", "killed");
                }
            }
        }

        /**
         * removeCallbacksAndMessages(null) drops everything queued on mHandler, not only this
         * runnable.
         */
        void killMyself() {
            synchronized (this) {
                killMe = true;
                //never running again
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * Re-arms only when killed, so repeated playAudio calls never start a second posting
         * chain.
         */
        public void start(int delay) {
            synchronized (this) {
                if (killMe) {
                    //I was already dead, start myself up again
                    log.d("VideoSyncRunnable", "start", "delay=" + delay);
                    killMe = false;
                    armCount++;
                    mHandler.postDelayed(this, delay);
                }
            }
        }
    }
    
    /**
     * difference = audio - video in ms. Beyond ±1000 it seeks. Below -60 it holds the video back.
     * Above 60 it delays the audio. Within ±60 nothing changes.
     */
    private void syncAudioVideo() {
        // determine where the video is, and reset the music to the correct time.
        // if the video is not playing, then dont set the music.
        // if there is more than a certain amount of offset, then reset the music.

        log.d("syncAudioVideo");
        // With no player there is nothing to follow, so the loop stops for good.
        if(player == null) {
            log.d("syncAudioVideo", "video dne");
            mVideoSyncRunnable.killMyself();
            return;
        }
        try {
            // If the video is not playing, then pause the audio
            if (!player.isPlaying()) {
                pauseAudio();
                return;
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            killVideoSyncRunnable();
            return;
        }

        // we wil now assume the video is playing. which means the music should be.
        int videoMs;
        // Video is playing, now figure out where we should be in the song.
        if (!mAudioEngine.canSyncWithVideo) {
            // skip, still initiating
            return;
        }
        // A player that throws on position read ends the loop instead of retrying every cycle.
        try {
            videoMs = player.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            killVideoSyncRunnable();
            return;
        }

        // first check if audio engine is operational
        // does NOT apply to initial start
        boolean badState = !mAudioEngine.playbackIsAvailable && mAudioEngine.started;
        // This only applies after the engine has started once, so an engine that is still starting
        // is never restarted.
        if (badState) {
            // Restart Audio Engine;
            TryRestartAudioEngine(videoMs);
            return;
        }
        // Positive means the audio is ahead. Audio 5200 and video 5000 give 200, so the audio is
        // delayed 200 ms. Audio 4900 gives -100, so the video pauses for 100 ms.
        int difference = (int) getAudioPosition() - videoMs;

        if (Math.abs(difference) > 1000) {
            // the video could be up to 1000 ms behind or ahead. music is max +-60.
            // if the music is out of that range, bad.
            log.d("syncAudioVideo", "audio out of safe range", "seekAudio");
            mAudioEngine.seekTo(videoMs + getOffset(), true);
        } else if (difference < -60) {
            //pause video a little bit to let the audio engine catch up.
            player.pause(false);
            // The restart below is posted after this kill, so the kill's callback clearing does
            // not remove it. The loop resumes once the video starts again.
            killVideoSyncRunnable();
            // keep the difference to play back to get caught up, try that.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        log.d("syncAudioVideo", "delayed", "startVideo");
                        player.start(false);
                        startVideoSyncRunnable(1000);
                    } catch (IllegalStateException e) {
                        // the video was stopped.
                    }
                }
            }, -difference);
        } else if (difference > 60) {
            log.d("syncAudioVideo", "audio ahead by " + difference);
            // Only reached for differences from 61 to 1000 ms.
            mAudioEngine.delay(difference);
        }
    }

    /**
     * Replaces the engine with a new one under the same tag and seeks before playing. The kill
     * lets start() re-arm with its 1 s delay.
     */
    private void TryRestartAudioEngine(int videoMs){
        log.e("syncAudioVideo", "Audio Engine Died","Attempting to restart");
        mAudioEngine.destroy();
        try {
            prepareAudioEngine();
            seekAudio(videoMs);
            killVideoSyncRunnable();
            playAudio();
        } catch (Exception e) {
            log.e("syncAudioVideo", "Audio Engine Died","Unable to restart");
            // Every player listener is told. The old engine stays destroyed.
            for (SedPlayer.Listener listener : player.getListeners()) {
                listener.onPlayerError(new Exception("audio engine has died", e));
            }
            e.printStackTrace();
        }
    }


    public interface NativeAudioListener {
        void onUpdateViewingAngle(float pose);
    }
}
