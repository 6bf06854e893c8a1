/*
 * Decides whether OneSignal shows an incoming push: returning true suppresses it, so notifications
 * are hidden exactly when the stored push preference, which defaults to true, is off.
 */
package com.altalin.vrsecardboard.services;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.altalin.contentdownloadplugin.managers.StoreManager;

public class WithinNotificationExtenderService extends NotificationExtenderService  {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        boolean setting = StoreManager.getPushNotificationPref(this, true);
        return !setting;
    }
}
