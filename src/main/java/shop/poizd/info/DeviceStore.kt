/*
 * Keeps the device's identity and link state in one private SharedPreferences file. The device id
 * is made lazily on first read and survives clear, while saveLink and setMonitorEnabled write the
 * secret, linked flag, user id, topic and monitor switch, and clear resets them. Writes use apply,
 * so they finish asynchronously but later reads in this process already see them.
 */
package shop.poizd.info

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object DeviceStore {
    private const val PREFS = "poizd_device"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_SECRET = "device_secret"
    private const val KEY_LINKED = "linked"
    private const val KEY_NTFY = "ntfy_topic"
    private const val KEY_USER = "telegram_user_id"
    private const val KEY_MONITOR = "monitor_enabled"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        // A blank stored id counts as missing; the replacement is a random UUID without dashes, 32
        // hex characters.
        var id = p.getString(KEY_DEVICE_ID, null)
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString().replace("-", "")
            p.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    fun deviceSecret(ctx: Context): String? = prefs(ctx).getString(KEY_SECRET, null)

    /**
     * Needs both the flag and a non-blank secret, so a flag left without a secret reads as
     * unlinked.
     */
    fun isLinked(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_LINKED, false) && !deviceSecret(ctx).isNullOrBlank()

    fun ntfyTopic(ctx: Context): String? = prefs(ctx).getString(KEY_NTFY, null)

    /**
     * 0 means no user is stored.
     */
    fun telegramUserId(ctx: Context): Long = prefs(ctx).getLong(KEY_USER, 0L)

    fun monitorEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_MONITOR, false)

    fun saveLink(ctx: Context, secret: String, telegramUserId: Long, ntfyTopic: String?) {
        prefs(ctx).edit()
            .putString(KEY_SECRET, secret)
            .putBoolean(KEY_LINKED, true)
            .putLong(KEY_USER, telegramUserId)
            .putString(KEY_NTFY, ntfyTopic)
            .apply()
    }

    fun setMonitorEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_MONITOR, enabled).apply()
    }

    // Wipes everything except the device id, which must stay stable
    fun clear(ctx: Context) {
        // Reading the id first also creates one if none existed, so the cleared file always keeps
        // an id.
        val id = deviceId(ctx)
        prefs(ctx).edit().clear().putString(KEY_DEVICE_ID, id).apply()
    }
}
