package com.altalin.vrsecardboard.vr3d.gvrsphere;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.ViewGroup;

/**
 * A square of the GL scene that shows what a view draws: the view draws into the canvas of a
 * surface whose frames go to the quad's GL texture.
 */
public class CanvasQuad {

    /** The side, in pixels, of the canvas that the view draws into. */
    private static final int PX_SIDE = 1024;

    private final Surface surface;

    /** Over the GL (external) texture that shows the quad. */
    public CanvasQuad(int glTextureId) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(glTextureId);
        surfaceTexture.setDefaultBufferSize(PX_SIDE, PX_SIDE);
        surface = new Surface(surfaceTexture);
    }

    /** The size that a view drawing into the quad is laid out at. */
    public static ViewGroup.LayoutParams getLayoutParams() {
        return new ViewGroup.LayoutParams(PX_SIDE, PX_SIDE);
    }

    /** The canvas to draw the next frame into; null when the surface cannot give one now. */
    public Canvas lockCanvas() {
        try {
            return surface.lockCanvas(null);
        } catch (IllegalArgumentException | Surface.OutOfResourcesException e) {
            return null;
        }
    }

    public void unlockCanvasAndPost(Canvas canvas) {
        surface.unlockCanvasAndPost(canvas);
    }
}
