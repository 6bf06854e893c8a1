/*
 * Empty marker type with no fields, so any use relies only on its type.
 */
package com.altalin.vrsecardboard.events;

public class VideoStartEvent {}
