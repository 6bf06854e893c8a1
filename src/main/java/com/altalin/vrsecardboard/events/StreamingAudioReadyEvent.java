package com.altalin.vrsecardboard.events;

/**
 * Event indicating the currently streaming audio for this title has partially downloaded.
 */
public class StreamingAudioReadyEvent {}
