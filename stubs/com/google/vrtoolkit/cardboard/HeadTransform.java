/* Stand-in for the Cardboard SDK's head pose: the Google VR stand-in's still head (see CardboardView). */
package com.google.vrtoolkit.cardboard;

public class HeadTransform extends com.google.vr.sdk.base.HeadTransform {
}
