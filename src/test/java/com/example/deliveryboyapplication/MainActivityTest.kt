/*
 * Robolectric tests of MainActivity against ServerTest's server and the real repositories. They
 * cover the pickup-then-delivery flow with sync to the server, tabs still loading after
 * recreation, detail extras for a merged group, logout clearing everything, and the location and
 * network indicators. The helpers read what a tab shows by laying out its RecyclerView at a fixed
 * size and collecting each row's customer name. Anything the activity updates asynchronously is
 * polled with waitUntil.
 */
package com.example.deliveryboyapplication

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.deliveryboyapplication.db.OrderRepository
import com.example.deliveryboyapplication.db.PickupRepository
import com.example.deliveryboyapplication.model.OrderData
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.service.WebSocketService
import com.example.deliveryboyapplication.util.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {

    private lateinit var activity: MainActivity

    /**
     * setup() runs create, start and resume, so the status check has already run once.
     */
    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Shows a tab and returns the customer names its list shows. */
    private fun tab(position: Int): List<String> {
        // Relies on each page fragment being tagged "f" plus its position: f0 pickup, f1 enroute,
        // f2 delivered.
        activity.findViewById<ViewPager2>(R.id.viewPager).currentItem = position
        waitUntil("tab $position") { activity.supportFragmentManager.findFragmentByTag("f$position")?.view != null }
        val list = activity.supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView creates child rows only after measure and layout, so it is given an
        // explicit 1080×1920 size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Counts only rows laid out within that size, which is enough for the few orders used
        // here.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.customerNameText).text.toString() }
    }

    /**
     * Retries the whole read until the tab matches, since rows appear only after the adapter's
     * update.
     */
    private fun assertTab(position: Int, names: List<String>) = waitUntil("tab $position showing $names") { tab(position) == names }

    private fun clickInRow(position: Int, button: Int) {
        val list = activity.supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        // Always clicks the first row of the tab.
        list.getChildAt(0).findViewById<View>(button).performClick()
    }

    private fun answerYes() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("dialog closed") { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * Stores orders straight into the pickup status, with no server or service involved.
     */
    private fun store(vararg orders: OrderData) = OrderRepository.getInstance(app).upsertOrders(orders.toList(), OrderStatus.PICKUP)

    @Test
    fun assignedOrdersArePickedUpThenDeliveredAndTheServerHearsOfBoth() {
        logIn()
        // Different phones give two groups, shown as "Customer <phone>".
        server.assign(PHONE, order(1, phone = "9000000001"))
        server.assign(PHONE, order(2, phone = "9000000002"))
        // Lets the service fetch the assignments, so the test waits for them in the database
        // before opening the screen.
        runService()
        waitUntil("orders") { OrderRepository.getInstance(app).getOrdersByStatus(OrderStatus.PICKUP).size == 2 }
        open()
        assertTab(0, listOf("Customer 9000000001", "Customer 9000000002"))

        // Picks up the first group, customer 9000000001, which must then move to the enroute tab.
        clickInRow(0, R.id.btnMarkPickedUp)
        answerYes()
        assertTab(0, listOf("Customer 9000000002"))
        assertTab(1, listOf("Customer 9000000001"))
        val partner = server.partners.getValue(PHONE)
        waitUntil("pickup at the server") { partner.pickups.isNotEmpty() }
        // Exactly one pickup reaches the server, carrying order 1 as jsbill_id.
        assertEquals(1, partner.pickups.single().getInt("jsbill_id"))

        // The picked-up group is now the first row of the enroute tab.
        clickInRow(1, R.id.btnMarkDelivered)
        answerYes()
        assertTab(1, emptyList())
        assertTab(2, listOf("Customer 9000000001"))
        // Exactly one delivery for order 1 reaches the server.
        assertEquals(1, partner.deliveries.single().getInt("jsbill_id"))
    }

    @Test
    fun theTabsStillTakeOrdersAfterTheScreenIsRecreated() {
        // order(5) uses phone 9000000001 by default.
        store(OrderData.fromJson(order(5)))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        assertTab(0, listOf("Customer 9000000001"))
        // recreate gives a new activity with new fragments. The broadcast below must reach the new
        // instance's receiver and fill its freshly created tabs.
        activity = controller.recreate().get()
        store(OrderData.fromJson(order(6, phone = "9000000002")))
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(WebSocketService.ACTION_ORDER_DATA_CHANGED))
        assertTab(0, listOf("Customer 9000000001", "Customer 9000000002"))
    }

    @Test
    fun tappingAGroupOpensItsDetails() {
        // Same customer from two outlets, so both orders fold into one group, one row.
        store(OrderData.fromJson(order(5)), OrderData.fromJson(order(6, outlet = "Second Outlet")))
        open()
        assertTab(0, listOf("Customer 9000000001"))
        activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, intent.component?.className)
        assertEquals(5, intent.getIntExtra("order_id", 0))
        assertEquals("Customer 9000000001", intent.getStringExtra("customer_name"))
        assertEquals("Main Outlet, Second Outlet", intent.getStringExtra("outlet_name"))
        // Combined grand total across both orders.
        assertEquals(460.0, intent.getDoubleExtra("grand_total", 0.0), 0.001)
        assertEquals("PICKUP", intent.getStringExtra("order_status"))
        assertEquals("Dosa x2\nDosa x2", intent.getStringExtra("items_text"))
        assertEquals("Ring twice; Ring twice", intent.getStringExtra("notes"))
    }

    @Test
    fun logoutClearsTokensAndOrdersAndReturnsToLogin() {
        logIn()
        store(OrderData.fromJson(order(5)))
        // A pending pickup event, which logout must also remove.
        PickupRepository.getInstance(app).insertPickupEvents(listOf(5), "2026-12-12 10:05:00")
        open()
        shadowOf(activity).clickMenuItem(R.id.action_logout)
        answerYes()
        assertFalse(PrefsManager.hasValidTokens())
        assertTrue(OrderRepository.getInstance(app).getOrdersByStatus(OrderStatus.PICKUP).isEmpty())
        assertTrue(PickupRepository.getInstance(app).getUnsyncedEvents().isEmpty())
        // The service must have been asked to stop.
        assertEquals(WebSocketService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun locationOffShowsTheOverlayAndNoNetworkTheBanner() {
        open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.locationOverlay).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connectionBanner).visibility)
        // Turns location off and removes the active network. Neither view changes until the next
        // 5-second check.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        shadowOf(connectivity).setActiveNetworkInfo(null)
        waitUntil("overlay and banner") {
            activity.findViewById<View>(R.id.locationOverlay).visibility == View.VISIBLE &&
                activity.findViewById<View>(R.id.connectionBanner).visibility == View.VISIBLE
        }
        // The button opens the system location settings screen.
        activity.findViewById<View>(R.id.btnEnableLocation).performClick()
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
