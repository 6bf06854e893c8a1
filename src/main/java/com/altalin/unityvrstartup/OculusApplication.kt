package com.altalin.unityvrstartup

import android.app.Application
import android.content.Context
import com.altalin.NetworkListeningInterface
import com.altalin.contentdownloadplugin.ContentDownloader
import com.altalin.contentdownloadplugin.WithinContentLoader

class OculusApplication : Application() {

    //multidex
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex is looked up by reflection so the app still starts without that library. Any
        // failure is ignored.
        try {
            val multiDex = Class.forName("android.support.multidex.MultiDex")
            val method = multiDex.getDeclaredMethod("install", Context::class.java)
            // install is static and takes the context as its argument
            method.invoke(null, this)
        } catch (e: Exception) {
        }
    }

    /*
     * Ensure that our singletons are initialized as soon as the app is launched.
     */
    override fun onCreate() {
        super.onCreate()

        // A loader is built only when none is active; getInstance below expects one to exist.
        if (!WithinContentLoader.isActive) {
            WithinContentLoader(applicationContext, false, false)
        }
        WithinContentLoader.getInstance().setPlatform(WithinVRUtils.getPlatform(this))
        NetworkListeningInterface.create(this).start()

        // An intent that is already set is kept, not replaced.
        if (ContentDownloader.intent == null) {
            ContentDownloader.setBaseIntent(GearVrUnityPlayerActivity.getLaunchIntent(this))
        }
    }
}
