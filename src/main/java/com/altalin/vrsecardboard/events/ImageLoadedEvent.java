/*
 * Marker type with no fields and only a no-argument constructor.
 */
package com.altalin.vrsecardboard.events;

public class ImageLoadedEvent {

	public ImageLoadedEvent() {
	}
}
