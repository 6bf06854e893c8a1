package com.altalin.vrsecardboard.models;

/**
 * An event that a content item is registered for (see ContentManager.registerFirebaseEvent).
 */
public class FirebaseEvent {
}
