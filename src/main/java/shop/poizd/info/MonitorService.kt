/*
 * Foreground service that keeps one background thread polling AlertApi.pollAndNotify once a minute
 * for as long as the service lives. MainActivity starts and stops it through the companion.
 * onStartCommand shows the ongoing monitor notification before it starts the loop, and onDestroy
 * interrupts the thread to end it.
 */
package shop.poizd.info

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

class MonitorService : Service() {
    /**
     * Non-null while a loop thread exists; onDestroy clears it, so a later start creates a fresh
     * thread.
     */
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AlertApi.ensureChannels(this)
        val notification = NotificationCompat.Builder(this, AlertApi.CHANNEL_MONITOR)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Poizd Info")
            .setContentText("Стежу за квитками")
            .setOngoing(true)
            .build()
        // Below 10,000, where alert notification ids start.
        startForeground(1, notification)
        // A second start while the loop runs starts no other loop.
        if (worker == null) {
            worker = thread(name = "poizd-monitor") {
                try {
                    while (true) {
                        // A failed poll (no network, a bad reply) is retried on the next round.
                        runCatching { AlertApi.pollAndNotify(this) }
                        // The first poll runs at once on start, then one runs every 60,000 ms; an
                        // interrupt during this sleep leaves the loop through the catch below.
                        Thread.sleep(60_000)
                    }
                } catch (_: InterruptedException) {
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance starts its own loop.
        return START_STICKY
    }

    override fun onDestroy() {
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    companion object {
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, MonitorService::class.java))

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MonitorService::class.java))
        }
    }
}
