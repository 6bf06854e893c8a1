/*
 * Keeps the latest battery-status intent: init registers a receiver for ACTION_BATTERY_CHANGED,
 * whose sticky intent registerReceiver returns at once, and each later broadcast replaces it.
 */
package within.android.siren.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class BatteryService{
    companion object {
        var instance = BatteryService()
    }

    /**
     * Set only by init, so it must run before anything reads this field; a second init registers
     * another receiver.
     */
    private lateinit var batteryReceiver:Receiver
    internal var batteryStatus:Intent? = null

    fun init(context: Context){
        batteryReceiver = Receiver { intent ->  batteryStatus = intent}
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        batteryStatus = context.registerReceiver(batteryReceiver, ifilter)
    }

    class Receiver(val action: (Intent?) -> Unit): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            action.invoke(intent)
        }
    }
}
