/* Stand-in for the Cardboard SDK's eye: the Google VR stand-in's eye (see CardboardView). */
package com.google.vrtoolkit.cardboard;

public class Eye {
    private final com.google.vr.sdk.base.Eye eye;

    Eye(com.google.vr.sdk.base.Eye eye) {
        this.eye = eye;
    }

    public int getType() {
        return eye.getType();
    }

    public float[] getEyeView() {
        return eye.getEyeView();
    }

    public float[] getPerspective(float zNear, float zFar) {
        return eye.getPerspective(zNear, zFar);
    }
}
