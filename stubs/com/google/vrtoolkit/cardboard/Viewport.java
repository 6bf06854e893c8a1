/* Stand-in for the Cardboard SDK's viewport (see CardboardView). */
package com.google.vrtoolkit.cardboard;

public class Viewport extends com.google.vr.sdk.base.Viewport {
}
