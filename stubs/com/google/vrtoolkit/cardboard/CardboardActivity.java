/* Stand-in for the Cardboard SDK's activity: the stand-in GvrActivity (see CardboardView). */
package com.google.vrtoolkit.cardboard;

import com.google.vr.sdk.base.GvrActivity;

public class CardboardActivity extends GvrActivity {
    public void setCardboardView(CardboardView cardboardView) {
        setGvrView(cardboardView);
    }
}
