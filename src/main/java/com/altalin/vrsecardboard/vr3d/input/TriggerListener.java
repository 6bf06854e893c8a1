package com.altalin.vrsecardboard.vr3d.input;

public interface TriggerListener
{
    /**
     * Called with a trigger count; no range is enforced here.
     */
    void onTrigger(int count);
}
