/*
 * Restarts background monitoring after boot, but only for a linked device whose monitoring switch
 * is on.
 */
package shop.poizd.info

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (DeviceStore.isLinked(context) && DeviceStore.monitorEnabled(context)) {
            MonitorService.start(context)
        }
    }
}
