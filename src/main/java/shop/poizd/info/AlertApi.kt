/*
 * Talks to the alerts backend over HTTP with JSON and turns its alerts into Android notifications.
 * link trades a code for a device secret, stores it through DeviceStore and then calls register,
 * so register and pollAndNotify do nothing until a secret exists. pollAndNotify fetches pending
 * alerts with the device id and secret in headers, shows each one, then acknowledges the shown ids
 * in one POST. Every POST goes through postJson, which turns HTTP error statuses and unreadable
 * bodies into an error field rather than throwing, though network failures still propagate.
 */
package shop.poizd.info

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object AlertApi {

    /**
     * Read from a JVM system property so the host can be overridden, otherwise the default is
     * used; paths are appended directly, so the value needs no trailing slash.
     */
    val BASE: String = System.getProperty("poizd.base", "https://alerts-host.example")
    const val CHANNEL_ALERTS = "ticket_alerts"
    const val CHANNEL_MONITOR = "monitor_service"

    fun ensureChannels(ctx: Context) {
        // Channels exist only from API 26; older releases ignore the channel id, so returning
        // early is enough, and recreating existing channels is harmless, which lets callers run
        // this before each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                "Сповіщення про квитки",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Коли зʼявляються місця на потяги"
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MONITOR,
                "Фонове стеження",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Сервіс перевірки нових сповіщень"
            },
        )
    }

    fun link(ctx: Context, code: String): String {
        // The topic is the fixed prefix plus the first 24 of the 32 hex characters DeviceStore
        // generates, and it stays the same across relinks because the id survives clear.
        val topic = "poizd" + DeviceStore.deviceId(ctx).take(24)
        val body = JSONObject()
            .put("device_id", DeviceStore.deviceId(ctx))
            .put("link_code", code.trim().uppercase())
            .put("ntfy_topic", topic)
            .put("app_version", "1.2.1")
        val r = postJson("/api/android/link", body)
        // Without an ok flag, a present device_secret counts as success, while an explicit ok
        // false fails even if a secret came back; the error field, which postJson also fills for
        // HTTP failures, becomes the exception message.
        if (!r.optBoolean("ok", r.has("device_secret"))) {
            throw RuntimeException(r.optString("error", "Помилка привʼязки"))
        }
        // getString and getLong throw if the field is missing, so nothing is saved in that case.
        val secret = r.getString("device_secret")
        val uid = r.getLong("telegram_user_id")
        DeviceStore.saveLink(ctx, secret, uid, topic)
        // The link is already saved, so a false result from register does not undo it, though a
        // network exception from it still reaches the caller.
        register(ctx)
        return "OK"
    }

    fun register(ctx: Context): Boolean {
        val secret = DeviceStore.deviceSecret(ctx) ?: return false
        val body = JSONObject()
            .put("device_id", DeviceStore.deviceId(ctx))
            .put("device_secret", secret)
            .put("ntfy_topic", DeviceStore.ntfyTopic(ctx))
            .put("app_version", "1.2.1")
        // Success needs an explicit ok true; a missing flag or an error body gives false.
        return postJson("/api/android/register", body).optBoolean("ok", false)
    }

    fun pollAndNotify(ctx: Context): Int {
        // Unlinked devices return 0 without any network call.
        val secret = DeviceStore.deviceSecret(ctx) ?: return 0
        ensureChannels(ctx)
        // Credentials go in headers here, unlike the POSTs that carry them in the body; limit=20
        // caps how many alerts one poll fetches.
        val conn = (URL("$BASE/api/android/alerts?limit=20").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("X-Device-Id", DeviceStore.deviceId(ctx))
            setRequestProperty("X-Device-Secret", secret)
        }
        val code: Int
        val text: String
        try {
            code = conn.responseCode
            // errorStream can be null, which leaves an empty text.
            text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
        } finally {
            conn.disconnect()
        }
        // A failed status shows and acknowledges nothing; a 2xx body that is not JSON makes the
        // next line throw.
        if (code !in 200..299) return 0
        val alerts = JSONObject(text).optJSONArray("alerts") ?: JSONArray()
        val ackIds = JSONArray()
        var shown = 0
        // Each id is queued for ack only as its notification is posted; an alert without an
        // integer id throws mid-loop, before any ack is sent, so alerts already shown in this run
        // stay unacknowledged.
        for (i in 0 until alerts.length()) {
            val a = alerts.getJSONObject(i)
            val id = a.getInt("id")
            ackIds.put(id)
            showAlertNotification(ctx, id, a.optString("title", "Poizd Info"), a.optString("body", ""))
            shown++
        }
        if (ackIds.length() > 0) {
            val ack = JSONObject()
                .put("device_id", DeviceStore.deviceId(ctx))
                .put("device_secret", secret)
                .put("ids", ackIds)
            // The ack result is ignored; the shown count is returned whatever it says.
            postJson("/api/android/alerts/ack", ack)
        }
        return shown
    }

    fun showAlertNotification(ctx: Context, id: Int, title: String, body: String) {
        ensureChannels(ctx)
        // Takes the first booking.uz.gov.ua URL in the body, ending at whitespace, angle brackets
        // or quotes; when none is found the notification opens the app instead.
        val url = Regex("https?://booking\\.uz\\.gov\\.ua[^\\s<>\"']+").find(body)?.value
        val intent = if (!url.isNullOrBlank()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } else {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, which receives open_tab
            // to show the alerts tab.
            Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("open_tab", "alerts")
            }
        }
        // The alert id as request code gives each alert its own PendingIntent; UPDATE_CURRENT
        // refreshes extras when an id repeats, and FLAG_IMMUTABLE is required on Android 12 and
        // later.
        val pending = PendingIntent.getActivity(
            ctx,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The id posted below is 10,000 plus id modulo 50,000, so alert 60,123 posts as 20,123 and
        // replaces alert 10,123; the collapsed text is the body's first line, the expanded style
        // shows all of it.
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body.lineSequence().firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Alert notifications use ids offset into their own range
        NotificationManagerCompat.from(ctx).notify(10_000 + (id % 50_000), notification)
    }

    /**
     * Sends body as UTF-8 JSON and always returns an object, with error set for non-2xx statuses
     * or bodies that are not JSON.
     */
    private fun postJson(path: String, body: JSONObject): JSONObject {
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val code: Int
        val text: String
        try {
            // use closes the writer, which finishes sending the body before responseCode is read.
            conn.outputStream.bufferedWriter().use { it.write(body.toString()) }
            code = conn.responseCode
            text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
        } finally {
            conn.disconnect()
        }
        val parsed = try {
            // A blank body parses as an empty object rather than failing.
            JSONObject(if (text.isBlank()) "{}" else text)
        } catch (_: Exception) {
            // A body that is not JSON, such as an HTML error page, becomes the error text itself.
            JSONObject().put("error", text.ifBlank { "HTTP $code" })
        }
        // Server-supplied errors are kept; a 500 with body {} gets error "HTTP 500".
        if (code !in 200..299 && !parsed.has("error")) {
            parsed.put("error", "HTTP $code")
        }
        return parsed
    }
}
