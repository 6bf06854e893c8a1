/*
 * Builds a textured sphere of radius 100 as a grid of interleaved position and UV vertices with
 * triangle indices. The constructor uploads both to GL buffers, compiles the shader program and
 * looks up its handles, so it needs a current GL context. onDraw binds the program, the texture
 * set through setTexture and the vertex attributes, then uploads perspective*view*model as the
 * Mvpm uniform and draws indexed triangles. Subclasses can swap shaders through the getter
 * methods, which the constructor calls.
 */
package com.altalin.vrsecardboard.vr3d.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.altalin.SELogUtil;
import com.altalin.vrsecardboard.vr3d.util.GLUtils;
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Globe
{
    private static final SELogUtil log = new SELogUtil(Globe.class.getSimpleName());

    protected static final int BYTES_PER_FLOAT = 4;
    protected static final int BYTES_PER_SHORT = 2;
    protected static final int POSITION_DATA_SIZE_IN_ELEMENTS = 3;
    protected static final int UV_DATA_SIZE_IN_ELEMENTS = 2;
    /**
     * Each vertex is x,y,z,u,v: 5 floats, or 20 bytes.
     */
    protected static final int STRIDE = (POSITION_DATA_SIZE_IN_ELEMENTS + UV_DATA_SIZE_IN_ELEMENTS) * BYTES_PER_FLOAT;

    protected int positionHandle;
    protected int textureHandle;

    protected int mvpHandle;

    protected float[] modelMatrix = new float[16];
    protected float[] mvMatrix = new float[16];
    protected float[] mvpMatrix = new float[16];

    /**
     * Zero means buffer generation failed, which is checked before the buffers are used.
     */
    protected final int[] vbo = new int[1];
    protected final int[] ibo = new int[1];
    /**
     * 128*64*6 = 49152 indices.
     */
    protected final int mIndexCount;

    protected int program;
    protected int texture;

    public int id;

    private String fragmentShader =
            "uniform sampler2D Texture0;\n" +
            "varying highp vec2 oTexCoord;\n" +
            "void main()\n" +
            "{\n" +
            "\tgl_FragColor = texture2D(Texture0, oTexCoord);\n" +
            "}\n";

    private String vertexShader =
            "uniform mat4 Mvpm;\n" +
            "attribute vec4 Position;\n" +
            "attribute vec2 TexCoord;\n" +
            "varying  highp vec2 oTexCoord;\n" +
            "void main()\n" +
            "{\n" +
            "   gl_Position = Mvpm * Position;\n" +
            "   oTexCoord = TexCoord;\n" +
            "}\n";

    private short[] mTriangleIndexData;
    private float[] mTriangleVerticesData;

    public Globe()
    {
        // Must run first, because it fills the arrays wrapped below.
        mIndexCount = buildGlobe();
        
        // GL reads client data from a direct buffer in native byte order.
        FloatBuffer mTriangleVertices = ByteBuffer.allocateDirect(mTriangleVerticesData.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds so glBufferData reads from the first element.
        mTriangleVertices.put(mTriangleVerticesData).position(0);

        ShortBuffer mTriangleIndices = ByteBuffer.allocateDirect(mTriangleIndexData.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
        mTriangleIndices.put(mTriangleIndexData).position(0);

        GLES20.glGenBuffers(1, vbo, 0);
        GLES20.glGenBuffers(1, ibo, 0);

        if (vbo[0] > 0 && ibo[0] > 0)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
            // capacity counts floats, so it is multiplied by 4 to get the byte size.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mTriangleVertices.capacity() * BYTES_PER_FLOAT, mTriangleVertices, GLES20.GL_STATIC_DRAW);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mTriangleIndices.capacity() * BYTES_PER_SHORT, mTriangleIndices, GLES20.GL_STATIC_DRAW);

            // Unbinding leaves later GL calls not pointing at these buffers.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        else
        {
            // On failure only an error is logged; the program is still built, and bindAttributes
            // skips the vertex setup.
            log.e("glBindBuffer");
        }

        program = ShaderUtils.createProgram(getVertexShader(), getFragmentShader());

        positionHandle = GLES20.glGetAttribLocation(program, "Position");
        if(positionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for Position");
        }
        GLES20.glEnableVertexAttribArray(positionHandle);

        textureHandle = GLES20.glGetAttribLocation(program, "TexCoord");
        if(textureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for TexCoord");
        }
        GLES20.glEnableVertexAttribArray(textureHandle);

        mvpHandle = GLES20.glGetUniformLocation(program, "Mvpm");
        if(mvpHandle == -1)
        {
            throw new RuntimeException("Could not get uniform location for Mvpm");
        }

        // An identity model matrix centres the globe at the origin.
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Longitude and latitude segment counts. The grid holds 129*65 = 8385 vertices, so the largest
     * index (8384) fits in a short.
     */
    private static final int TRI_WIDTH = 128;
    private static final int TRI_HEIGHT = 64;

    private int buildGlobe()
    {
        int a = 0;
        mTriangleVerticesData = new float[(TRI_WIDTH+1)*(TRI_HEIGHT+1)*5];
        for(int i = 0; i <= TRI_HEIGHT; i++)
        {
            // The polar angle runs from 0 to π: row 0 sits at y = 100 and row 64 at y = -100.
            float y0 = i * (float) Math.PI / TRI_HEIGHT;
            float sinY0 = (float)Math.sin(y0);
            float cosY0 = (float)Math.cos(y0);

            for(int j = 0; j <= TRI_WIDTH; j++)
            {
                // j = 0 and j = 128 give the same position but u = 0 and u = 1, so the texture
                // wraps across the seam.
                float x0 = j * 2 * (float) Math.PI / TRI_WIDTH;
                float sinX0 = (float) Math.sin(x0);
                float cosX0 = (float) Math.cos(x0);

                // For example, i = 32 and j = 32 (both angles π/2) give position (0, 0, 100) and
                // UV (0.25, 0.5).
                mTriangleVerticesData[a*5] = sinY0 * cosX0 * 100.0f;
                mTriangleVerticesData[a*5+1] = cosY0 * 100.0f;
                mTriangleVerticesData[a*5+2] = sinY0 * sinX0 * 100.0f;
                mTriangleVerticesData[a*5+3] = j / (float)TRI_WIDTH;
                mTriangleVerticesData[a*5+4] = i / (float)TRI_HEIGHT;
                a++;
            }
        }

        int len = TRI_WIDTH * TRI_HEIGHT * 6;
        mTriangleIndexData = new short[len];
        a = 0;
        for(int y = 0; y < TRI_HEIGHT; y++)
        {
            for(short x = 0; x < TRI_WIDTH; x++)
            {
                // p0 is the vertex in this row and p1 the same column one row down. For y = 0, x =
                // 0, this gives triangles (0,129,1) and (129,130,1).
                short p0 = (short)(y * (TRI_WIDTH + 1) + x);
                short p1 = (short)(p0 + TRI_WIDTH + 1);

                mTriangleIndexData[a] = p0;
                mTriangleIndexData[a+1] = p1;
                mTriangleIndexData[a+2] = (short)(p0 + 1);

                mTriangleIndexData[a+3] = p1;
                mTriangleIndexData[a+4] = (short)(p1 + 1);
                mTriangleIndexData[a+5] = (short)(p0 + 1);
                a += 6;
            }
        }

        // Debug logging only; the arrays are left unchanged.
        String logString = "x=";
        for (int i = TRI_WIDTH; i < 276; i++)
        {
            logString += mTriangleVerticesData[i * 5] + ",";
        }
        log.d(logString);

        logString = "y=";
        for (int i = TRI_WIDTH; i < 276; i++)
        {
            logString += mTriangleVerticesData[i * 5 + 1] + ",";
        }
        log.d(logString);

        logString = "index=";
        for (int i = 0; i < 20; i++)
        {
            logString += mTriangleIndexData[i] + ",";
        }
        log.d(logString);

        // Returns 49152, the count that glDrawElements uses.
        return mTriangleIndexData.length;
    }

    public void onDraw(float[] view, float[] perspective)
    {
        bindProgram();
        bindTexture();
        bindAttributes(view, perspective);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        // GL_UNSIGNED_SHORT matches the short index data at offset 0 of the index buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    protected void bindProgram()
    {
        GLES20.glUseProgram(program);
    }

    protected void bindAttributes(float[] view, float[] perspective)
    {
        // Skips attribute setup when buffer generation failed.
        if (vbo[0] > 0 && ibo[0] > 0)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
            GLUtils.checkGlError(log, "glBindBuffer");

            GLES20.glVertexAttribPointer(positionHandle, POSITION_DATA_SIZE_IN_ELEMENTS, GLES20.GL_FLOAT, false, STRIDE,0);
            GLUtils.checkGlError(log, "glVertexAttribPointer");
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLUtils.checkGlError(log, "glEnableVertexAttribArray");

            // The UVs start after the three position floats, a 12-byte offset.
            GLES20.glVertexAttribPointer(textureHandle, UV_DATA_SIZE_IN_ELEMENTS, GLES20.GL_FLOAT, false, STRIDE, POSITION_DATA_SIZE_IN_ELEMENTS * BYTES_PER_FLOAT);
            GLUtils.checkGlError(log, "glVertexAttribPointer");
            GLES20.glEnableVertexAttribArray(textureHandle);
            GLUtils.checkGlError(log, "glEnableVertexAttribArray");
        }

        // With column-major matrices this builds perspective*view*model; swapping the operands
        // would transform in the wrong order.
        Matrix.multiplyMM(mvMatrix, 0, view, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, perspective, 0, mvMatrix, 0);

        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLUtils.checkGlError(log, "glUniformMatrix4fv");
    }

    protected void bindTexture()
    {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The texture is 0 until setTexture is called. The Texture0 sampler is never set, so it
        // keeps its default unit 0, matching GL_TEXTURE0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    public void setTexture(int texture)
    {
        this.texture = texture;
    }

    /**
     * Called from the constructor, so an override runs before the subclass's fields are
     * initialised.
     */
    protected String getFragmentShader() {
        return fragmentShader;
    }

    protected String getVertexShader() {
        return vertexShader;
    }
}
