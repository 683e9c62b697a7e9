/*
 * Lets the user link the phone with a one-time code, turn background monitoring on or off, and
 * unlink, while keeping the status line in step with DeviceStore. Linking calls AlertApi.link off
 * the UI thread and posts the result back to showStatus. The switch saves its flag and then starts
 * or stops MonitorService.
 */
package shop.poizd.info

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import kotlin.concurrent.thread

class MainActivity : Activity() {
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById<TextView>(R.id.status)!!
        val monitor = findViewById<Switch>(R.id.monitor)!!
        val code = findViewById<EditText>(R.id.code)!!
        findViewById<Button>(R.id.link)!!.setOnClickListener {
            // The code is read here, on the UI thread, because views must not be touched from the
            // worker thread below.
            val text = code.text.toString()
            // A phone throws on network on the main thread.
            thread {
                val result = try {
                    AlertApi.link(this, text)
                } catch (e: Exception) {
                    // A failure is not rethrown; its message takes the place of the result in the
                    // status line.
                    e.message ?: e.toString()
                }
                runOnUiThread { showStatus(result) }
            }
        }
        // This is set before the listener is attached, so restoring the saved flag neither starts
        // nor stops the service.
        monitor.isChecked = DeviceStore.monitorEnabled(this)
        monitor.setOnCheckedChangeListener { _, on ->
            DeviceStore.setMonitorEnabled(this, on)
            if (on) MonitorService.start(this) else MonitorService.stop(this)
        }
        findViewById<Button>(R.id.unlink)!!.setOnClickListener {
            MonitorService.stop(this)
            DeviceStore.clear(this)
            // If the switch was on, this fires the listener above, which saves the flag as off and
            // stops the service again.
            monitor.isChecked = false
            showStatus()
        }
        // Without this permission no alert shows on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        showStatus()
    }

    private fun showStatus(result: String = "") {
        val state = if (DeviceStore.isLinked(this)) {
            "Привʼязано до Telegram: ${DeviceStore.telegramUserId(this)}"
        } else {
            "Не привʼязано"
        }
        // An empty result shows only the link state; a result of "OK" gives "OK\nПривʼязано до
        // Telegram: 701".
        status.text = if (result.isEmpty()) state else "$result\n$state"
    }
}
