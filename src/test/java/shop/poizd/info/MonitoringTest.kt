/*
 * Tests AlertApi polling, MonitorService and the boot receiver's start rule against the local
 * AlertServer. The shared server is created lazily and sets the poizd.base property as it starts.
 * Each test class therefore touches it in a field initializer before AlertApi is used. Alert
 * notifications are looked up under 10,000 plus the alert id.
 */
package shop.poizd.info

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AlertServer

/** Started once, before AlertApi reads its address. */
val server: AlertServer by lazy { AlertServer().also { System.setProperty("poizd.base", it.base) } }

/** Runs the main looper until [done]. */
fun waitFor(done: () -> Boolean) {
    // Gives up after 10 seconds without failing; the caller's own assertion then reports what is
    // missing.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        // Runs the tasks that other threads posted to the main looper, such as runOnUiThread
        // blocks.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private val stub = server // started before AlertApi loads
    private val ctx = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * Gets the intent behind an alert notification's tap action; alert 2, for example, is
     * notification 10,002.
     */
    private fun opens(alert: Int) = shadowOf(notifications.getNotification(10_000 + alert).contentIntent).savedIntent

    @Test
    fun pollShowsEachAlertWithItsTargetAndAcksIt() {
        AlertApi.link(ctx, stub.newLinkCode(501))
        // Linking comes before addAlert because the server queues an alert only for devices that
        // are linked at that moment.
        val plain = stub.addAlert(501, "Lviv", "Є місця")
        // The link in the body has a trailing space, and the test expects the trimmed URL as
        // ACTION_VIEW data. A body without a link opens MainActivity on the alerts tab instead.
        val booking = stub.addAlert(501, "Odesa", "Є місця: https://booking.uz.gov.ua/?train=91 ")

        assertEquals(2, AlertApi.pollAndNotify(ctx))
        assertEquals(Intent.ACTION_VIEW, opens(booking).action)
        assertEquals("https://booking.uz.gov.ua/?train=91", opens(booking).dataString)
        assertEquals(MainActivity::class.java.name, opens(plain).component?.className)
        assertEquals("alerts", opens(plain).getStringExtra("open_tab"))
        // The first poll acked both alerts, so the second poll finds none.
        assertEquals(0, AlertApi.pollAndNotify(ctx))
    }

    @Test
    fun wrongSecretShowsAndAcksNothing() {
        AlertApi.link(ctx, stub.newLinkCode(502))
        val secret = DeviceStore.deviceSecret(ctx)!!
        stub.addAlert(502, "Kharkiv", "Є місця")
        // Only the stored secret changes, so the server rejects the poll with 401. The alert stays
        // unacked and shows on the next poll, made with the real secret.
        DeviceStore.saveLink(ctx, "wrong", 502, null)
        assertEquals(0, AlertApi.pollAndNotify(ctx))
        DeviceStore.saveLink(ctx, secret, 502, null)
        assertEquals(1, AlertApi.pollAndNotify(ctx))
    }

    @Test
    fun serviceShowsItsOngoingNotificationAndPollsAtOnce() {
        AlertApi.link(ctx, stub.newLinkCode(601))
        val alert = stub.addAlert(601, "Kyiv", "Є місця")
        // The service thread polls as soon as it starts, so the alert notification appears without
        // waiting a minute.
        val service = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)

        val own = shadowOf(service.get()).lastForegroundNotification
        assertEquals(AlertApi.CHANNEL_MONITOR, own.channelId)
        assertEquals(Notification.FLAG_ONGOING_EVENT, own.flags and Notification.FLAG_ONGOING_EVENT)
        waitFor { notifications.getNotification(10_000 + alert) != null }
        assertEquals("Kyiv", notifications.getNotification(10_000 + alert)?.extras?.getString(Notification.EXTRA_TITLE))
        // Destroying the service interrupts the loop thread so it does not outlive the test.
        service.destroy()
    }

    @Test
    fun bootStartsMonitoringOnlyWhenLinkedAndOn() {
        // Sends the broadcast, lets the main looper deliver it, and returns the next recorded
        // service start, or null if there is none.
        fun boot(): Intent? {
            ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(ctx).nextStartedService
        }
        DeviceStore.setMonitorEnabled(ctx, true)
        // Monitoring is on but nothing is linked, so nothing starts.
        assertNull(boot())
        DeviceStore.saveLink(ctx, "secret", 1, null)
        DeviceStore.setMonitorEnabled(ctx, false)
        // Linked but switched off: still nothing starts.
        assertNull(boot())
        DeviceStore.setMonitorEnabled(ctx, true)
        // MY_PACKAGE_REPLACED, delivered straight to the receiver while linked and on, starts
        // nothing; only BOOT_COMPLETED does, as the last line shows.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(ctx).nextStartedService)
        assertEquals(MonitorService::class.java.name, boot()?.component?.className)
    }
}
