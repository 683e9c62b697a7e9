/*
 * Robolectric tests that drive MainActivity's views against the local AlertServer. Afterwards they
 * check DeviceStore and the services that were started or stopped. Each activity is built with
 * setup(), so onCreate has already run and the listeners are attached.
 */
package shop.poizd.info

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = server // started before AlertApi loads
    private val ctx = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val status get() = view<TextView>(R.id.status).text.toString()

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)!!

    private fun link(code: String): String {
        view<EditText>(R.id.code).setText(code)
        view<Button>(R.id.link).performClick()
        // Pumps the main looper so that the worker thread's runOnUiThread post runs; a line break
        // in status means a result arrived, because showStatus with an empty result adds none.
        waitFor { "\n" in status }
        return status
    }

    @Test
    fun codeFromTheBotLinksThePhone() {
        // 701 is the user id the server ties to the code; the activity reads it back from
        // DeviceStore and prints it.
        assertEquals("OK\nПривʼязано до Telegram: 701", link(stub.newLinkCode(701)))
        assertEquals(701L, DeviceStore.telegramUserId(ctx))
    }

    @Test
    fun wrongCodeShowsTheServerErrorAndStaysUnlinked() {
        assertEquals("Невідомий або вже використаний код\nНе привʼязано", link("NOPE"))
        assertFalse(DeviceStore.isLinked(ctx))
    }

    @Test
    fun switchSavesTheFlagAndStartsMonitoring() {
        // The click flips the switch from its stored off state to on, which fires the listener
        // that saves the flag and starts the service.
        view<Switch>(R.id.monitor).performClick()
        assertTrue(DeviceStore.monitorEnabled(ctx))
        assertEquals(MonitorService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
    }

    @Test
    fun unlinkStopsMonitoringAndKeepsTheDeviceId() {
        val id = DeviceStore.deviceId(ctx)
        // Links the device directly in DeviceStore, without the server, so unlink has a link to
        // clear.
        DeviceStore.saveLink(ctx, "secret", 1, null)
        DeviceStore.setMonitorEnabled(ctx, true)
        view<Button>(R.id.unlink).performClick()
        assertEquals("Не привʼязано", status)
        assertFalse(DeviceStore.monitorEnabled(ctx))
        assertEquals(MonitorService::class.java.name, shadowOf(ctx).nextStoppedService.component?.className)
        // The device id is still the same after DeviceStore.clear.
        assertEquals(id, DeviceStore.deviceId(ctx))
    }
}
