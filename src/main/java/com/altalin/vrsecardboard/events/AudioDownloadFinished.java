/*
 * Empty marker type with no data, so any use relies only on its type.
 */
package com.altalin.vrsecardboard.events;

public class AudioDownloadFinished {}
