/*
 * Draws a panel's textured quad with the shaders given here, looking up their inputs by name. Each
 * useMaterial call first calls bindProgram, then binds the texture to unit 0. It then points the
 * position and texture-coordinate attributes into the one interleaved buffer, uploads projection ×
 * view × model, and draws. Subclasses can add uniforms by extending bindHandles and
 * bindAttributes, as long as these steps keep their order.
 */
package com.altalin.vrsecardboard.vr3d.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.altalin.vrsecardboard.vr3d.util.GLMaterial;

import java.nio.FloatBuffer;

/**
 * Draws a panel's quad with one 2-D texture. The vertices are interleaved: x, y, z, then u, v.
 */
public class PanelMaterial extends GLMaterial {
    /**
     * Bytes from one vertex to the next: five floats of four bytes each.
     */
    private static final int STRIDE = 5 * 4;

    private int positionHandle;
    private int texCoordHandle;
    private int mvpHandle;
    private int texture;
    private final float[] mvMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    public void setTexture(int texture) {
        this.texture = texture;
    }

    /**
     * Draws the four vertices as a triangle strip.
     */
    public void useMaterial(float[] viewMatrix, float[] projMatrix, FloatBuffer vertexBuffer, float[] modelMatrix) {
        bindProgram();
        bindTexture();
        bindAttributes(viewMatrix, projMatrix, vertexBuffer, modelMatrix);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    protected void bindHandles(int program) {
        // These names must match the shader sources below; a name that the linked program lacks
        // gives -1.
        positionHandle = GLES20.glGetAttribLocation(program, "Position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "TexCoord");
        mvpHandle = GLES20.glGetUniformLocation(program, "Mvpm");
    }

    protected void bindTexture() {
        // The fragment shader's sampler is never set, so it keeps its starting value of 0 and
        // reads unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    protected void bindAttributes(float[] viewMatrix, float[] projMatrix, FloatBuffer vertexBuffer, float[] modelMatrix) {
        // The buffer's position sets where GL starts reading: float 0 for x, y, z and float 3 for
        // u, v, each then stepping STRIDE bytes per vertex.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, STRIDE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // MVP = projection × (view × model), so each vertex is placed by the model matrix first
        // and projected last.
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0);
        // A uniform is set on the program in use, which is why useMaterial binds the program
        // before this step.
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
    }

    @Override
    protected String getVertexShader() {
        return "uniform mat4 Mvpm;\n" +
                "attribute vec4 Position;\n" +
                "attribute vec2 TexCoord;\n" +
                "varying highp vec2 oTexCoord;\n" +
                "void main()\n" +
                "{\n" +
                "   gl_Position = Mvpm * Position;\n" +
                "   oTexCoord = TexCoord;\n" +
                "}\n";
    }

    @Override
    protected String getFragmentShader() {
        return "uniform sampler2D Texture0;\n" +
                "varying highp vec2 oTexCoord;\n" +
                "void main()\n" +
                "{\n" +
                "\tgl_FragColor = texture2D(Texture0, oTexCoord);\n" +
                "}\n";
    }
}
