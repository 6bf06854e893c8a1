/*
 * Compiles and links shader sources into programs, and uploads decoded drawables, drawn views or
 * given bitmaps into 2-D textures. Every texture overload ends in the one that binds a texture,
 * sets its parameters and uploads the pixels. The overloads that make their own bitmap recycle it
 * after the upload. Compile and link failures are logged, not thrown, so the caller still gets an
 * id back.
 */
package com.altalin.vrsecardboard.vr3d.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.view.View;

import com.altalin.SELogUtil;

/**
 * Builds shader programs and 2-D textures. Every method makes GL calls, so a GL context must be
 * current on the calling thread.
 */
public class ShaderUtils {
    private static final SELogUtil log = new SELogUtil(ShaderUtils.class.getSimpleName());

    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting the shaders right after linking only marks them for deletion. GL frees them
        // once the program holding them is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            log.e("createProgram", GLES20.glGetProgramInfoLog(program));
        }
        // Returned even when linking failed; the failure shows only in the log.
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            log.e("loadShader", GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * A new texture holding the drawable at its own pixel size.
     */
    public static int loadTexture(Context context, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, decoding scales the image to the screen density, and the texture would not
        // keep the drawable's own pixel size.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
        int texture = loadTexture(bitmap);
        // GL keeps its own copy of the pixels after the upload, so the bitmap can be freed at
        // once.
        bitmap.recycle();
        return texture;
    }

    /**
     * A new texture holding the view as it is drawn now; the view must be measured and laid out.
     */
    public static int loadTexture(View view) {
        // A view with zero width or height still gives a 1×1 bitmap, because a bitmap cannot be
        // empty.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int texture = loadTexture(bitmap);
        bitmap.recycle();
        return texture;
    }

    public static int loadTexture(Bitmap bitmap) {
        int[] texture = new int[1];
        // Each call makes a new texture name, which the caller must delete when done.
        GLES20.glGenTextures(1, texture, 0);
        loadTexture(texture[0], bitmap);
        return texture[0];
    }

    /**
     * Replaces the image of an existing texture.
     */
    public static void loadTexture(int texture, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // OpenGL ES 2 needs linear filtering without mipmaps and clamping at the edges to sample a
        // texture whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Leaves this texture bound to GL_TEXTURE_2D on the active unit.
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
