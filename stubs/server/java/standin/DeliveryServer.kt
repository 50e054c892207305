// Stand-in for the delivery back end, not the real server. It answers for the hosts the app names
// (main.delivery-backend.example, server.example, cdn.example), which stubs/hosts maps to this
// machine, with okhttp3 mockwebserver over TLS on 127.0.0.1:443. It keeps partners, the OTPs it
// "sends", the tokens it issued, each partner's orders, the pickup and delivery events and the
// location batches in memory and answers from them, in the shapes the app writes and reads.
package standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class DeliveryServer : Dispatcher() {

    class Partner(val phone: String) {
        val enroute = CopyOnWriteArrayList<JSONObject>()
        val delivered = CopyOnWriteArrayList<JSONObject>()
        val pickups = CopyOnWriteArrayList<JSONObject>()
        val deliveries = CopyOnWriteArrayList<JSONObject>()
        val locations = ConcurrentHashMap<Long, List<String>>()
        /** Refresh tokens the app sent back over the socket. */
        val refreshAcks = CopyOnWriteArrayList<String>()
        /** Refresh token of each socket opened, in order. */
        val socketTokens = CopyOnWriteArrayList<String>()
        @Volatile var socket: WebSocket? = null
    }

    val partners = ConcurrentHashMap<String, Partner>()
    /** The SMS the server would send: the last OTP per phone number. */
    val outbox = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, Partner>()
    private val refreshTokens = ConcurrentHashMap<String, Partner>()
    private val expired = ConcurrentHashMap.newKeySet<String>()
    @Volatile var versionCode = 3
    private val web = MockWebServer()

    fun start(): DeliveryServer {
        web.useHttps(tls.sslSocketFactory(), false)
        web.dispatcher = this
        web.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    fun stop() {
        partners.values.forEach { it.socket?.close(1001, "Server stopping") }
        web.shutdown()
    }

    fun addPartner(phone: String): Partner = partners.getOrPut(phone) { Partner(phone) }

    /** Assigns an order (OrderData.fromJson's shape) and pushes the new snapshot. */
    fun assign(phone: String, order: JSONObject) {
        val partner = addPartner(phone)
        partner.enroute.add(order)
        pushOrders(partner)
    }

    /** Issues a new token pair, as a successful login does: access to refresh. */
    fun issueTokens(partner: Partner): Pair<String, String> {
        val access = "access-" + UUID.randomUUID()
        val refresh = "refresh-" + UUID.randomUUID()
        accessTokens[access] = partner
        refreshTokens[refresh] = partner
        return access to refresh
    }

    /** A socket opened with this refresh token is closed with 4401; the refresh API still takes it. */
    fun expire(refreshToken: String) {
        expired.add(refreshToken)
    }

    /** Ends a session on the server's side: the refresh token is no longer accepted. */
    fun revoke(refreshToken: String) {
        refreshTokens.remove(refreshToken)
    }

    fun requestLocation(phone: String, locId: Long) =
        send(phone, JSONObject().put("type", "req_loc").put("loc_id", locId))

    fun sendExpired(phone: String) = send(phone, JSONObject().put("type", "expired"))

    /** Pushes a new token pair over the socket and returns it. */
    fun pushRefresh(phone: String): Pair<String, String> {
        val tokens = issueTokens(partners.getValue(phone))
        val json = JSONObject().put("access", tokens.first).put("refresh", tokens.second)
        send(phone, JSONObject().put("type", "refresh").put("tokens", json))
        return tokens
    }

    private fun send(phone: String, json: JSONObject): Boolean = partners[phone]?.socket?.send(json.toString()) ?: false

    private fun pushOrders(partner: Partner) {
        val orders = JSONObject().put("enroute", JSONArray(partner.enroute)).put("delivered", JSONArray(partner.delivered))
        partner.socket?.send(JSONObject().put("type", "active_orders").put("orders", orders).toString())
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        return when (request.requestUrl?.encodedPath) {
            "/dex_login" -> login(JSONObject(request.body.readUtf8()))
            "/apk-token/refresh" -> refresh(JSONObject(request.body.readUtf8()).optString("refresh"))
            "/ws/dex" -> socket(bearer(request))
            "/pickup_delivery_order", "/close_delivery_order" -> events(request)
            "/delivery-boy/version.json" -> json(200, JSONObject().put("version_code", versionCode)
                .put("version_name", "1.0.$versionCode").put("apk_url", "https://cdn.example/delivery-boy/app.apk"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(body: JSONObject): MockResponse {
        val partner = partners[body.optString("username")]
            ?: return json(200, JSONObject().put("success", false).put("message", "This number is not registered"))
        if (!body.has("passkey")) {
            outbox[partner.phone] = (100000 + Math.floorMod(UUID.randomUUID().hashCode(), 900000)).toString()
            return json(200, JSONObject().put("success", true))
        }
        if (outbox[partner.phone] != body.optString("passkey")) {
            return json(400, JSONObject().put("success", false).put("message", "Invalid OTP"))
        }
        outbox.remove(partner.phone)
        val tokens = issueTokens(partner)
        return json(200, JSONObject().put("access", tokens.first).put("refresh", tokens.second))
    }

    private fun refresh(token: String): MockResponse {
        val partner = refreshTokens.remove(token) ?: return json(401, JSONObject().put("message", "Invalid token"))
        expired.remove(token)
        val tokens = issueTokens(partner)
        return json(200, JSONObject().put("access", tokens.first).put("refresh", tokens.second))
    }

    private fun socket(token: String): MockResponse {
        val partner = refreshTokens[token] ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                partner.socketTokens.add(token)
                if (token in expired) {
                    webSocket.close(4401, "Token expired")
                    return
                }
                partner.socket = webSocket
                pushOrders(partner)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val json = JSONObject(text)
                when (json.optString("type")) {
                    "loc" -> {
                        val pos = json.getJSONArray("pos")
                        partner.locations[json.getLong("loc_id")] = List(pos.length()) { pos.getString(it) }
                        webSocket.send(JSONObject().put("type", "ack").put("loc_id", json.getLong("loc_id")).toString())
                    }
                    "refresh" -> partner.refreshAcks.add(json.getString("token"))
                }
            }

            // Answers the app's close, as a server does, so the app's onClosed runs.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        })
    }

    private fun events(request: RecordedRequest): MockResponse {
        val partner = accessTokens[bearer(request)] ?: return MockResponse().setResponseCode(401)
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        var orders = JSONArray()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val body = part.body.readUtf8()
                if (part.headers["Content-Disposition"]?.contains("name=\"json\"") == true) {
                    orders = JSONObject(body).getJSONArray("orders")
                }
            }
        }
        val events = List(orders.length()) { orders.getJSONObject(it) }
        if (request.requestUrl?.encodedPath == "/pickup_delivery_order") {
            partner.pickups.addAll(events)
        } else {
            partner.deliveries.addAll(events)
            val ids = events.map { it.getInt("jsbill_id") }.toSet()
            val done = partner.enroute.filter { it.getInt("jsbill_id") in ids }
            partner.enroute.removeAll(done)
            partner.delivered.addAll(done.map { JSONObject(it.toString()).put("status", "delivered") })
            pushOrders(partner)
        }
        return json(200, JSONObject().put("success", true))
    }

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: ""

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        private const val PEM = "standin.certificate"
        private const val PASSWORD = "standin"

        /**
         * One self-signed certificate per JVM, naming the three hosts, made trusted through the JVM's
         * trust store properties; kept in a system property because each Robolectric sandbox loads
         * this class anew while the JVM's default trust manager is set up only once.
         */
        private val tls: HandshakeCertificates by lazy {
            val pem = System.getProperty(PEM) ?: HeldCertificate.Builder()
                .addSubjectAlternativeName("main.delivery-backend.example")
                .addSubjectAlternativeName("server.example")
                .addSubjectAlternativeName("cdn.example")
                .build().let { it.certificatePem() + it.privateKeyPkcs8Pem() }
            val held = HeldCertificate.decode(pem)
            if (System.getProperty(PEM) == null) {
                val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
                store.setCertificateEntry("standin", held.certificate)
                val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
                file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
                System.setProperty("javax.net.ssl.trustStore", file.path)
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty(PEM, pem)
            }
            HandshakeCertificates.Builder().heldCertificate(held).build()
        }
    }
}
