package com.altalin.vrsecardboard.ui;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.altalin.contentdownloadplugin.models.within.VideoFormat;
import com.altalin.vrsecardboard.events.VideoStartEvent;
import com.altalin.vrsecardboard.util.DemoPlayer;
import com.altalin.vrsecardboard.vr3d.objects.Globe;
import com.google.vr.sdk.base.Eye;

import de.greenrobot.event.EventBus;

/**
 * The globe with the movie on it: the player draws into getMovieSurface(), whose frames reach an
 * external (OES) texture. Each eye sees its half of a stereo frame (left eye: top or left half);
 * a single eye sees the left eye's half. The constructor and onFrame make GL calls, so they run
 * on the GL thread. Once a movie starts playing, its first frame posts a VideoStartEvent.
 */
public class MovieGlobe extends Globe implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnVideoSizeChangedListener, DemoPlayer.Listener {
    private static final String VERTEX_SHADER =
            "uniform mat4 Mvpm;\n" +
            "uniform mat4 TexMatrix;\n" +
            "uniform vec4 UvRect;\n" +
            "attribute vec4 Position;\n" +
            "attribute vec2 TexCoord;\n" +
            "varying highp vec2 oTexCoord;\n" +
            "void main()\n" +
            "{\n" +
            "   gl_Position = Mvpm * Position;\n" +
            // UvRect is the eye's part of the frame (u, v offset; width, height), v from the top.
            // The texture's own matrix takes v from the bottom.
            "   vec2 uv = UvRect.xy + TexCoord * UvRect.zw;\n" +
            "   oTexCoord = (TexMatrix * vec4(uv.x, 1.0 - uv.y, 0.0, 1.0)).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES Texture0;\n" +
            "varying highp vec2 oTexCoord;\n" +
            "void main()\n" +
            "{\n" +
            "\tgl_FragColor = texture2D(Texture0, oTexCoord);\n" +
            "}\n";

    private static final float[] WHOLE = {0f, 0f, 1f, 1f};
    private static final float[] TOP = {0f, 0f, 1f, 0.5f};
    private static final float[] BOTTOM = {0f, 0.5f, 1f, 0.5f};
    private static final float[] LEFT = {0f, 0f, 0.5f, 1f};
    private static final float[] RIGHT = {0.5f, 0f, 0.5f, 1f};

    private final SurfaceTexture surfaceTexture;
    private final Surface movieSurface;
    private final float[] texMatrix = new float[16];
    private final int texMatrixHandle;
    private final int uvRectHandle;

    private volatile VideoFormat videoFormat = VideoFormat.MONO;
    private volatile boolean moviePlaying;
    private volatile boolean waitingForFirstFrame;
    private volatile boolean frameAvailable;
    private int eyeType;

    public MovieGlobe() {
        super();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this);
        movieSurface = new Surface(surfaceTexture);
        android.opengl.Matrix.setIdentityM(texMatrix, 0);

        texMatrixHandle = GLES20.glGetUniformLocation(program, "TexMatrix");
        uvRectHandle = GLES20.glGetUniformLocation(program, "UvRect");
    }

    public Surface getMovieSurface() {
        return movieSurface;
    }

    public void setVideoFormat(VideoFormat videoFormat) {
        this.videoFormat = videoFormat;
    }

    /**
     * Playing starts the wait for the movie's first frame again.
     */
    public void playMovie(boolean play) {
        if (play && !moviePlaying) {
            waitingForFirstFrame = true;
        }
        moviePlaying = play;
    }

    public boolean isMoviePlaying() {
        return moviePlaying;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    /**
     * Takes the newest movie frame into the texture.
     */
    public void onFrame() {
        if (!frameAvailable) {
            return;
        }
        frameAvailable = false;
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        if (waitingForFirstFrame) {
            waitingForFirstFrame = false;
            EventBus.getDefault().post(new VideoStartEvent());
        }
    }

    public void onDraw(float[] view, float[] perspective, int eyeType) {
        this.eyeType = eyeType;
        onDraw(view, perspective);
    }

    @Override
    protected void bindAttributes(float[] view, float[] perspective) {
        super.bindAttributes(view, perspective);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        boolean rightEye = eyeType == Eye.Type.RIGHT;
        float[] uvRect;
        switch (videoFormat) {
            case STEREO_TOP_BOTTOM:
                uvRect = rightEye ? BOTTOM : TOP;
                break;
            case STEREO_LEFT_RIGHT:
                uvRect = rightEye ? RIGHT : LEFT;
                break;
            default:
                uvRect = WHOLE;
                break;
        }
        GLES20.glUniform4fv(uvRectHandle, 1, uvRect, 0);
    }

    @Override
    protected void bindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
    }

    @Override
    protected String getVertexShader() {
        return VERTEX_SHADER;
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    // The older players (MediaPlayer, DemoPlayer) tell the globe the movie's size: the texture's
    // buffers take it. They start and stop the movie themselves, through playMovie.
    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        onVideoSizeChanged(width, height, 0, 1f);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (width > 0 && height > 0) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onError(Exception e) {
    }
}
