/*
 * Turns a pending OpenGL ES error into a log entry and a RuntimeException.
 */
package com.altalin.vrsecardboard.vr3d.util;

import android.opengl.GLES20;

import com.altalin.SELogUtil;

public class GLUtils {

    public static void checkGlError(SELogUtil logger, String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            logger.e("glError", op, String.valueOf(error));
            // Throwing inside the loop reports only the first queued error.
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
