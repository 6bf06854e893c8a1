package com.altalin.vrsecardboard.managers;

/**
 * The older app generation's name for the plug-in's preference store, which holds every member
 * that its callers use.
 */
public class StoreManager extends com.altalin.contentdownloadplugin.managers.StoreManager {
}
