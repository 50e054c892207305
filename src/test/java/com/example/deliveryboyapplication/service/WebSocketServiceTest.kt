/*
 * Tests WebSocketService end to end against DeliveryServer. ServerTest starts the server with
 * PHONE, logIn stores tokens, and runService creates and starts the service, which then opens its
 * socket. The partner property reads the server's record for PHONE: its socket, the token each
 * connection used, refresh acks, received locations and posted events. Tests poll that record with
 * waitUntil, because the socket works on other threads. listen collects local broadcast actions in
 * arrival order. notification reads a posted notification by id. Private service fields are
 * reached by reflection to feed location results, inspect the HTTP pool or backdate an outage.
 */
package com.example.deliveryboyapplication.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.deliveryboyapplication.PHONE
import com.example.deliveryboyapplication.ServerTest
import com.example.deliveryboyapplication.app
import com.example.deliveryboyapplication.db.BillPriceRepository
import com.example.deliveryboyapplication.db.DeliveryRepository
import com.example.deliveryboyapplication.db.OrderRepository
import com.example.deliveryboyapplication.db.PickupRepository
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.order
import com.example.deliveryboyapplication.util.PrefsManager
import com.example.deliveryboyapplication.waitUntil
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest : ServerTest() {

    private val broadcasts = mutableListOf<String>()
    private val partner get() = server.partners.getValue(PHONE)

    private fun listen() {
        // One filter covers both ACTION_ORDER_DATA_CHANGED and FORCE_LOGOUT, so a single list
        // records both kinds of action.
        val filter = IntentFilter(WebSocketService.ACTION_ORDER_DATA_CHANGED).apply { addAction("FORCE_LOGOUT") }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent.action!!) }
        }, filter)
    }

    private fun notification(id: Int) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun aSnapshotIsStoredRoutedByPriceNotifiedAndBroadcast() {
        logIn()
        // Order 2 has a stored price and order 1 has none. The test expects order 1 under PICKUP,
        // order 2 under ENROUTE, and a pickup notification counting one order.
        BillPriceRepository.getInstance(app).insertPrice(2, 150.0)
        server.assign(PHONE, order(1, phone = "9000000001"))
        server.assign(PHONE, order(2, phone = "9000000002"))
        // The receiver is registered before the service starts, so the broadcast for the first
        // snapshot cannot be missed.
        listen()
        runService()
        waitUntil("snapshot") { WebSocketService.ACTION_ORDER_DATA_CHANGED in broadcasts }
        val orders = OrderRepository.getInstance(app)
        assertEquals(listOf(1), orders.getOrdersByStatus(OrderStatus.PICKUP).map { it.orderId })
        assertEquals(listOf(2), orders.getOrdersByStatus(OrderStatus.ENROUTE).map { it.orderId })
        assertEquals("You have 1 order(s) to pickup", notification(1002).extras.getString("android.text"))
    }

    @Test
    fun itReconnectsAfterTheServerClosesTheSocket() {
        logIn()
        runService()
        waitUntil("connection") { connected() }
        // Code 1000 is a normal close. A second entry in socketTokens shows the service opened a
        // new connection.
        partner.socket!!.close(1000, "restart")
        waitUntil("reconnection") { partner.socketTokens.size == 2 }
    }

    @Test
    fun close4401RefreshesTheTokenAndReconnectsWithTheNewOne() {
        val (_, refresh) = logIn()
        // Expiring the refresh token makes the first connection fail. The service is expected to
        // refresh, store a new token, and reconnect with it as the last token used.
        server.expire(refresh)
        runService()
        waitUntil("reconnection") { connected() }
        assertEquals(refresh, partner.socketTokens.first())
        assertEquals(PrefsManager.getRefreshToken(), partner.socketTokens.last())
        assertFalse(refresh == PrefsManager.getRefreshToken())
    }

    @Test
    fun expiredRefreshesAndSendsTheNewTokenBack() {
        val (access, refresh) = logIn()
        runService()
        waitUntil("connection") { connected() }
        // The service must answer the server's expiry message by refreshing and sending the new
        // refresh token back. Both stored tokens must change.
        server.sendExpired(PHONE)
        waitUntil("token sent back") { partner.refreshAcks.isNotEmpty() }
        assertEquals(PrefsManager.getRefreshToken(), partner.refreshAcks.single())
        assertFalse(refresh == PrefsManager.getRefreshToken() || access == PrefsManager.getAccessToken())
    }

    @Test
    fun pushedTokensAreStoredAndAcknowledged() {
        logIn()
        runService()
        waitUntil("connection") { connected() }
        // pushRefresh returns the pair the server pushed. The service must store both tokens and
        // acknowledge with exactly the refresh token.
        val (access, refresh) = server.pushRefresh(PHONE)
        waitUntil("acknowledgement") { partner.refreshAcks.isNotEmpty() }
        assertEquals(listOf(refresh), partner.refreshAcks)
        assertEquals(access, PrefsManager.getAccessToken())
        assertEquals(refresh, PrefsManager.getRefreshToken())
    }

    @Test
    fun aRefreshTokenTheServerRejectsLogsOut() {
        val (_, refresh) = logIn()
        listen()
        runService()
        waitUntil("connection") { connected() }
        // Once the refresh token is revoked, the refresh triggered by the expiry message fails.
        // The service must then clear the login, broadcast FORCE_LOGOUT and post notification
        // 9999.
        server.revoke(refresh)
        server.sendExpired(PHONE)
        waitUntil("logout") { "FORCE_LOGOUT" in broadcasts }
        assertFalse(PrefsManager.isLoggedIn())
        assertNull(PrefsManager.getRefreshToken())
        assertEquals("LOGIN REQUIRED", notification(9999).extras.getString("android.title"))
    }

    @Test
    fun fixesGoOutAsOneBatchOnReqLocAndTheAckDeletesTheFile() {
        logIn()
        val service = runService()
        waitUntil("connection") { connected() }
        // The callback is called directly, so the two location results reach the service without
        // any real location provider.
        val callback = WebSocketService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(service) as LocationCallback
        for ((lat, lon) in listOf(12.5 to 77.5, 12.6 to 77.6)) {
            callback.onLocationResult(LocationResult.create(listOf(Location("gps").apply { latitude = lat; longitude = lon })))
        }
        // The requested id 41 names both the batch the server receives and the tagged file
        // location_dbs/41.db, which must disappear once the server acknowledges.
        server.requestLocation(PHONE, 41)
        waitUntil("batch") { partner.locations.containsKey(41L) }
        assertEquals(listOf("12.5,77.5", "12.6,77.6"), partner.locations[41L])
        val tagged = File(app.filesDir, "location_dbs/41.db")
        waitUntil("ack") { !tagged.exists() }
        assertEquals("12.6,77.6", WebSocketService.lastLocationString)
    }

    @Test
    fun locationOffPinsANotification() {
        logIn()
        // With location turned off, the service is expected to post notification 1003.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        runService()
        waitUntil("notification") { notification(1003) != null }
        assertEquals("Location is OFF", notification(1003).extras.getString("android.title"))
    }

    @Test
    fun syncLoopsPostEventsMarkThemSyncedAndDropDeliveredPrices() {
        logIn()
        server.assign(PHONE, order(7))
        // Order 7 gets a price and a delivery event; order 8 gets a price and a pickup event.
        // After sync, only the delivered order's price may be removed.
        BillPriceRepository.getInstance(app).insertPrice(7, 230.0)
        BillPriceRepository.getInstance(app).insertPrice(8, 90.0)
        PickupRepository.getInstance(app).insertPickupEvents(listOf(8), "2026-12-12 10:05:00")
        DeliveryRepository.getInstance(app).insertDeliveryEvents(listOf(7), "2026-12-12 10:30:00", "12.5,77.5")
        val service = runService()
        waitUntil("sync") { partner.pickups.isNotEmpty() && partner.deliveries.isNotEmpty() }
        assertEquals(8, partner.pickups.single().getInt("jsbill_id"))
        assertEquals("12.5,77.5", partner.deliveries.single().getString("location"))
        waitUntil("marked synced") {
            PickupRepository.getInstance(app).getUnsyncedEvents().isEmpty() &&
                DeliveryRepository.getInstance(app).getUnsyncedEvents().isEmpty()
        }
        assertNull(BillPriceRepository.getInstance(app).getPrice(7))
        assertNotNull(BillPriceRepository.getInstance(app).getPrice(8))
        assertTrue(partner.delivered.any { it.getInt("jsbill_id") == 7 })
        // Both sync responses are closed, so their connection goes back to the pool.
        val client = WebSocketService::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }.get(service) as OkHttpClient
        waitUntil("connection released") { client.connectionPool.idleConnectionCount() > 0 }
    }

    @Test
    fun anOutageOfFiveMinutesPostsTheConnectionLostNotification() {
        logIn()
        // The server is stopped before the service starts, so every connection attempt fails.
        // Backdating disconnectedSince by 5 × 60 × 1000 ms makes the failures look five minutes
        // old.
        server.stop()
        val service = runService()
        // Five minutes of failed attempts have passed.
        WebSocketService::class.java.getDeclaredField("disconnectedSince").apply { isAccessible = true }
            .setLong(service, System.currentTimeMillis() - 5 * 60 * 1000L)
        // A one-second step advances the looper clock faster, so the periodic health check runs
        // within the wait.
        waitUntil("health check", Duration.ofSeconds(1)) { notification(9999) != null }
        assertEquals("Connection lost. Please check your network or login again.", notification(9999).extras.getString("android.text"))
    }

    /** Runs five seconds of the main looper's clock, giving the socket threads real time after each second. */
    private fun fiveSecondsPass() = repeat(5) {
        // Advancing the looper clock fires any scheduled reconnect, and the real sleep gives the
        // socket threads time to act on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(300)
    }

    @Test
    fun aStoppedServiceOpensNoNewSocket() {
        logIn()
        val connectedService = runService()
        waitUntil("connection") { connected() }
        // onDestroy is called directly, and socketTokens staying at 1 shows that no new socket was
        // opened afterwards.
        connectedService.onDestroy()
        fiveSecondsPass()
        assertEquals(1, partner.socketTokens.size)

        // Stopped while it waits to reconnect after the server closed the socket.
        val reconnectingService = runService()
        waitUntil("second connection") { partner.socketTokens.size == 2 }
        partner.socket!!.close(1000, "restart")
        // The pause lets the service see the close and schedule its reconnect before it is
        // destroyed; that scheduled reconnect must then open no socket.
        Thread.sleep(500)
        reconnectingService.onDestroy()
        fiveSecondsPass()
        assertEquals(2, partner.socketTokens.size)
    }
}
