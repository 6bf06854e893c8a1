/*
 * Base class for shader materials: constructing one links a program from the subclass's two shader
 * sources, then passes that program to the subclass's bindHandles.
 */
package com.altalin.vrsecardboard.vr3d.util;

import android.opengl.GLES20;

public abstract class GLMaterial {
    protected int program;
    public GLMaterial() {
        program = ShaderUtils.createProgram(getVertexShader(), getFragmentShader());
        // Runs only after linking, so the subclass receives a finished program id.
        bindHandles(program);
    }

    protected void bindProgram(){
        GLES20.glUseProgram(program);
    }
    protected abstract String getVertexShader();

    protected abstract String getFragmentShader();

    protected abstract void bindHandles(int program);
}
