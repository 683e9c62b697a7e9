// Stand-in for the alerts server that AlertApi.BASE names, which can't be had here: a small
// in-memory server on 127.0.0.1, written from AlertApi's calls. The tests start it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps link codes, linked devices and alerts in memory and serves them over HTTP on a port the
 * system picks, handling requests one at a time under the same lock as the bot-side methods. A
 * device links with a code to get its secret; other calls must send that secret, and acknowledging
 * removes the device from an alert's pending set.
 */
class AlertServer {
    private class Device(val userId: Long, val secret: String)
    private class Alert(val id: Int, val json: JSONObject, val unacked: MutableSet<String>)

    private val codes = HashMap<String, Long>()
    private val devices = HashMap<String, Device>()
    private val alerts = ArrayList<Alert>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/android/") { synchronized(this) { handle(it) } }
        http.start()
    }

    /** The bot's side: a fresh one-time link code for a Telegram user. */
    @Synchronized
    fun newLinkCode(telegramUserId: Long): String =
        UUID.randomUUID().toString().take(8).uppercase().also { codes[it] = telegramUserId }

    /** The bot's side: queues an alert for the user's linked devices and gives its id. */
    @Synchronized
    fun addAlert(telegramUserId: Long, title: String, body: String): Int {
        val id = alerts.size + 1
        val to = devices.filterValues { it.userId == telegramUserId }.keys.toMutableSet()
        alerts += Alert(id, JSONObject().put("id", id).put("title", title).put("body", body), to)
        return id
    }

    private fun handle(ex: HttpExchange) {
        val get = ex.requestMethod == "GET"
        val req = if (get) JSONObject() else JSONObject(ex.requestBody.bufferedReader().readText())
        val id = if (get) ex.requestHeaders.getFirst("X-Device-Id") else req.optString("device_id")
        val secret = if (get) ex.requestHeaders.getFirst("X-Device-Secret") else req.optString("device_secret")
        val device = devices[id]?.takeIf { it.secret == secret }
        val ok = JSONObject().put("ok", true)
        val (code, reply) = when {
            ex.requestURI.path == "/api/android/link" -> {
                val user = codes.remove(req.optString("link_code"))
                if (user == null) {
                    400 to JSONObject().put("ok", false).put("error", "Невідомий або вже використаний код")
                } else {
                    val newSecret = UUID.randomUUID().toString()
                    devices[id] = Device(user, newSecret)
                    200 to ok.put("device_secret", newSecret).put("telegram_user_id", user)
                }
            }
            device == null -> 401 to JSONObject().put("ok", false).put("error", "Unauthorized")
            get -> {
                val limit = Regex("limit=(\\d+)").find(ex.requestURI.query ?: "")?.groupValues?.get(1)?.toInt() ?: 20
                200 to JSONObject().put("alerts", JSONArray(alerts.filter { id in it.unacked }.take(limit).map { it.json }))
            }
            ex.requestURI.path == "/api/android/register" -> 200 to ok
            ex.requestURI.path == "/api/android/alerts/ack" -> {
                val ids = req.getJSONArray("ids").let { a -> List(a.length()) { a.getInt(it) } }
                alerts.filter { it.id in ids }.forEach { it.unacked -= id }
                200 to ok
            }
            else -> 404 to JSONObject().put("ok", false).put("error", "Not found")
        }
        val bytes = reply.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
