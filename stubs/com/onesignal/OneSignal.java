/*
 * Stand-in for OneSignal 3.x's entry point (com.onesignal.OneSignal), a push service that is not
 * rebuilt: no push arrives here, so OneSignal has posted no notification to clear.
 */
package com.onesignal;

public class OneSignal {
    public static void clearOneSignalNotifications() {
    }
}
