/* Stand-in for the Google VR SDK's viewport (com.google.vr.sdk.base.Viewport; see GvrView). */
package com.google.vr.sdk.base;

public class Viewport {
}
