package com.example.deliveryboyapplication

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.example.deliveryboyapplication.db.BillPriceRepository
import com.example.deliveryboyapplication.db.DeliveryRepository
import com.example.deliveryboyapplication.db.OrderRepository
import com.example.deliveryboyapplication.db.PickupRepository
import com.example.deliveryboyapplication.service.WebSocketService
import com.example.deliveryboyapplication.util.PrefsManager
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.DeliveryServer

const val PHONE = "9876543210"

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, its clock moving a step (50 ms) at a time, until the condition holds; at most 20 s. */
fun waitUntil(what: String, step: Duration = Duration.ofMillis(50), condition: () -> Boolean) {
    // The 20 s limit is wall-clock time, not looper time, so a condition that never holds fails
    // the test instead of hanging it.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        // Advancing the looper only runs main-thread work; the real sleep lets network and other
        // background threads make progress between steps.
        Thread.sleep(20)
    }
}

/** Drops the repository singletons, so each test's repositories open that test's files. */
fun resetRepositories() {
    for ((type, field) in listOf(OrderRepository::class.java to "INSTANCE", PickupRepository::class.java to "INSTANCE",
            DeliveryRepository::class.java to "INSTANCE", BillPriceRepository::class.java to "instance")) {
        // Each singleton is a static field set back to null; BillPriceRepository keeps its own
        // under "instance", the others under "INSTANCE".
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/** An order in the shape OrderData.fromJson reads. */
fun order(id: Int, phone: String = "9000000001", timestamp: String = "2026-12-12 10:00:00", outlet: String = "Main Outlet") =
    JSONObject().put("jsbill_id", id).put("timestamp", timestamp).put("customer_name", "Customer $phone")
        .put("customer_phone", phone).put("customer_address", "12 Park Street").put("customer_region_id", 1)
        .put("outlet_name", outlet).put("outlet_address", "$outlet Road").put("price", 200.0)
        .put("delivery_charge", 30.0).put("pay_mode", "COD").put("status", "pending").put("bill_note", "Ring twice")
        .put("bill_items", JSONArray().put(JSONObject().put("bill_item_name", "Dosa").put("quantity", 2.0).put("price", 100.0)))

/**
 * Each test gets a running stand-in server, fresh repositories for this test's files, and its
 * services destroyed at the end.
 */
abstract class ServerTest {
    lateinit var server: DeliveryServer
    private val services = mutableListOf<ServiceController<WebSocketService>>()

    @Before
    fun startServer() {
        // Must come before anything opens a repository, or a singleton left over from an earlier
        // test keeps that test's files.
        resetRepositories()
        server = DeliveryServer().start()
        server.addPartner(PHONE)
        PrefsManager.init(app)
        // Granted up front so permission checks in the code under test pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopServer() {
        try {
            services.forEach { it.destroy() }
        } finally {
            // In finally, so the server is stopped even when destroying a service throws.
            server.stop()
        }
    }

    /** Stores the tokens of a logged-in partner, as the OTP screen does. */
    fun logIn(): Pair<String, String> {
        val tokens = server.issueTokens(server.partners.getValue(PHONE))
        PrefsManager.setAccessToken(tokens.first)
        PrefsManager.setRefreshToken(tokens.second)
        PrefsManager.setLoggedIn(true)
        return tokens
    }

    /** Plays the host's part for a start request: creates and starts WebSocketService. */
    fun runService(): WebSocketService {
        // Takes the pending start request, if any; a request for any other service fails the
        // check.
        val intent = shadowOf(app).nextStartedService
        check(intent == null || intent.component?.className == WebSocketService::class.java.name)
        val controller = Robolectric.buildService(WebSocketService::class.java, Intent(app, WebSocketService::class.java))
        services.add(controller)
        // Flags 0 and start id 1, as for a first start.
        return controller.create().startCommand(0, 1).get()
    }

    // The partner holds a socket only while the service is connected.
    fun connected(): Boolean = server.partners.getValue(PHONE).socket != null
}
