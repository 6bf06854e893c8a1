/*
 * Builds a flat grid mesh spanning -1 to 1 in x and y at z = 0, and draws it as indexed triangles.
 * buildTesselatedQuad fills direct buffers for positions, texture coordinates and indices. draw
 * hands the position and UV buffers to the attribute slots held in positionParam and uvParam, so a
 * program with matching attributes must already be in use.
 */
package com.altalin.vrsecardboard.vr3d.util;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlGeometry {

    private static final int COORDS_PER_VERTEX = 3;
    private static final int UV_PER_VERTEX = 2;
    private int vertexCount;
    private FloatBuffer vertices;
    private FloatBuffer uv;
    /**
     * Read as GL_UNSIGNED_SHORT, so the grid may hold at most 65536 vertices, that is
     * (tesselationX + 1) * (tesselationY + 1) <= 65536.
     */
    private ShortBuffer indices;
    private int positionParam;
    private int uvParam;

    public void draw() {
        // A stride of 0 means three floats per vertex, tightly packed.
        GLES20.glVertexAttribPointer(positionParam, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(uvParam, UV_PER_VERTEX, GLES20.GL_FLOAT, false, 0, uv);
        // The index buffer splits each grid cell into two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.capacity(), GLES20.GL_UNSIGNED_SHORT, indices);
    }

    public static GlGeometry buildTesselatedQuad(int tesselationX, int tesselationY){

        GlGeometry quad = new GlGeometry();
        int vertexArrayWidth = tesselationX + 1;
        int vertexArrayHeight = tesselationY + 1;
        quad.setVertexCount(vertexArrayWidth * vertexArrayHeight);
        float vertices[] = new float[quad.vertexCount * 3];
        float uvs[] = new float[quad.vertexCount * 2];

        for (int y = 0; y <= tesselationY; y++) {
            // With tesselationY = 2 the fractions are 0, 0.5 and 1, giving y positions -1, 0 and
            // 1. A value of 0 gives 0/0, which is NaN.
            float yFraction = (float) y / (float) tesselationY;
            for (int x = 0; x <= tesselationX; x++) {
                float xFraction = (float) x / (float) tesselationX;
                // Vertices are stored row by row, so row y starts at y * vertexArrayWidth.
                int vert = y*vertexArrayWidth + x;
                vertices[vert*3] = xFraction * 2 - 1;
                vertices[vert*3+1] = yFraction * 2 - 1;
                vertices[vert*3+2] = 0;
                uvs[vert*2] = xFraction;
                // V is flipped, so the top edge (y = 1) samples v = 0.
                uvs[vert*2+1] = 1-yFraction;
            }
        }

        // turn arrays into buffers
        int totalBytes;
        // Each float takes 4 bytes.
        totalBytes = 4 * vertices.length;
        ByteBuffer bbVertices = ByteBuffer.allocateDirect(totalBytes);
        // Native byte order, so OpenGL reads the floats as written.
        bbVertices.order(ByteOrder.nativeOrder());

        FloatBuffer fbVertices = bbVertices.asFloatBuffer();
        fbVertices.put(vertices);
        // Rewinding to 0 makes OpenGL read the buffer from its first element.
        fbVertices.position(0);
        quad.setVertices(fbVertices);

        totalBytes = 4 * uvs.length;
        ByteBuffer bbUvs = ByteBuffer.allocateDirect(totalBytes);
        bbUvs.order(ByteOrder.nativeOrder());

        FloatBuffer fbUvs = bbUvs.asFloatBuffer();
        fbUvs.put(uvs);
        fbUvs.position(0);
        quad.setUv(fbUvs);

        // Each cell needs 6 indices, for two triangles; a 2x2 grid has 4 cells and 24 indices.
        short cellIndices[] = new short[tesselationX * tesselationY * 6];
        int index = 0;
        for (int y = 0; y < tesselationY; y++) {
            for (int x = 0; x < tesselationX; x++) {
                // For tesselationX = 2 (width 3), cell (0,0) has v = 0 and yields triangles
                // (0,1,3) and (3,1,4).
                int v = y * vertexArrayWidth + x;
                cellIndices[index++] = (short) v;
                cellIndices[index++] = (short) (v + 1);
                cellIndices[index++] = (short) (v + vertexArrayWidth);
                cellIndices[index++] = (short) (v + vertexArrayWidth);
                cellIndices[index++] = (short) (v + 1);
                cellIndices[index++] = (short) (v + vertexArrayWidth + 1);
            }
        }
        // Each short takes 2 bytes.
        ByteBuffer bbIndices = ByteBuffer.allocateDirect(2 * cellIndices.length);
        bbIndices.order(ByteOrder.nativeOrder());
        ShortBuffer sbIndices = bbIndices.asShortBuffer();
        sbIndices.put(cellIndices);
        sbIndices.position(0);
        quad.indices = sbIndices;

        return quad;
    }

    public void setVertices(FloatBuffer vertices) {
        this.vertices = vertices;
    }

    public void setUv(FloatBuffer uv) {
        this.uv = uv;
    }

    public void setVertexCount(int vertexCount) {
        this.vertexCount = vertexCount;
    }
}
