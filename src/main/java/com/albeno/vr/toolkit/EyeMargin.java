/*
 * Returns a fixed margin string, and SetDuallcd ignores its argument.
 */
package com.albeno.vr.toolkit;

public class EyeMargin
{
    public String getMargin()
    {
        return "-43";
    }
    public void SetDuallcd(boolean isDuall) {

    }
}
