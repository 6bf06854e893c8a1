/* Stand-in for OneSignal 3.x's received push (see NotificationExtenderService). */
package com.onesignal;

public class OSNotificationReceivedResult {
}
