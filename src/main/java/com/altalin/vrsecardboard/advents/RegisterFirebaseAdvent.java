/*
 * An event pairing a Firebase id with a content id; `AdventManager.onEvent` receives it and only
 * logs it.
 */
package com.altalin.vrsecardboard.advents;

public class RegisterFirebaseAdvent {

    public String firebaseId;

    public int contentId;

    public RegisterFirebaseAdvent(String firebaseId, int contentId) {
        this.firebaseId = firebaseId;
        this.contentId = contentId;
    }
}
