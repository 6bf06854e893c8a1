/*
 * Carries one integer id, set by the constructor and left publicly writable.
 */
package com.altalin.vrsecardboard.events;

public class StartContentFromVREvent {
	public int id;

	public StartContentFromVREvent(int id) {
		this.id = id;
	}
}
