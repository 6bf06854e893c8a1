package com.altalin.vrsecardboard.vr3d.input;

/**
 * Event object whose only state is the public consumed flag.
 */
public class TriggerEvent
{
    /**
     * Starts false; anyone holding the event may set it.
     */
    public boolean consumed;
}
