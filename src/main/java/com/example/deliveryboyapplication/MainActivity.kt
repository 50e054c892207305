/*
 * Shows the stored orders in three pager tabs and turns a confirmed pick up or delivery into
 * stored sync events plus a status change. loadOrders is the one refresh path: it reads the
 * grouped orders for each status and all bill prices, then pushes them into OrderPagerAdapter. It
 * runs on an order-change broadcast, whenever a tab fragment's view is created, on refresh, and
 * after each confirmed action. While the screen is resumed, a main-thread handler checks location
 * and network every 5 seconds. Logout empties prefs and every repository, stops the service and
 * restarts the task at LoginActivity.
 */
package com.example.deliveryboyapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.deliveryboyapplication.adapter.OrderPagerAdapter
import com.example.deliveryboyapplication.databinding.ActivityMainBinding
import com.example.deliveryboyapplication.db.BillPriceRepository
import com.example.deliveryboyapplication.db.DeliveryRepository
import com.example.deliveryboyapplication.db.OrderRepository
import com.example.deliveryboyapplication.db.PickupRepository
import com.example.deliveryboyapplication.model.OrderGroup
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.service.WebSocketService
import com.example.deliveryboyapplication.util.Logger
import com.example.deliveryboyapplication.util.PrefsManager
import com.google.android.material.tabs.TabLayoutMediator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The order tabs (Pickup, Enroute, Delivered) with pick up, deliver, details and logout.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Receives fresh lists through loadOrders. It is created before the pager is attached, so no
     * tab fragment exists yet to ask for data.
     */
    private lateinit var pagerAdapter: OrderPagerAdapter
    private lateinit var orderRepository: OrderRepository

    /**
     * Registered through LocalBroadcastManager, so only broadcasts from inside the app arrive.
     * FORCE_LOGOUT just opens the login screen and clears nothing here. Any other registered
     * action, which is only ACTION_ORDER_DATA_CHANGED, reloads every tab from the database.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "FORCE_LOGOUT") openLogin() else loadOrders()
        }
    }

    // A tab's fragment only takes orders once its view exists, so each new view gets a reload.
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            loadOrders()
        }
    }

    /**
     * Bound to the main looper, so updateStatusViews always touches views on the UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run, giving a check every 5 s. onPause removes it, so polling
     * stops while the screen is in the background.
     */
    private val statusRunnable = object : Runnable {
        override fun run() {
            updateStatusViews()
            statusHandler.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Initialises PrefsManager before logout reads or clears it.
        PrefsManager.init(this)
        orderRepository = OrderRepository.getInstance(this)
        // Passing false means only fragments held directly by supportFragmentManager trigger the
        // reload, which here means the pager's tabs, not their child fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
        pagerAdapter = OrderPagerAdapter(this)
        binding.viewPager.adapter = pagerAdapter
        // Index order must match the page order the adapter uses and the argument order of
        // updateOrders: 0 pickup, 1 enroute, 2 delivered.
        val titles = listOf(R.string.tab_pickup, R.string.tab_enroute, R.string.tab_delivered)
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.setText(titles[position])
        }.attach()

        // The text is set once. updateStatusViews only toggles the banner's visibility.
        binding.tvConnectionStatus.text = "No internet connection"
        binding.btnEnableLocation.setOnClickListener {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        // Same two actions that WaitingForOrdersActivity listens for.
        val filter = IntentFilter(WebSocketService.ACTION_ORDER_DATA_CHANGED).apply { addAction("FORCE_LOGOUT") }
        // Registered here and removed in onDestroy, not in onPause, so the lists stay current
        // while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    override fun onResume() {
        super.onResume()
        // post rather than postDelayed, so the first check runs as soon as the screen resumes.
        statusHandler.post(statusRunnable)
    }

    override fun onPause() {
        super.onPause()
        statusHandler.removeCallbacks(statusRunnable)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                // Starting an already running service only retries a dropped connection.
                WebSocketService.start(this)
                // Shows whatever is already stored right away.
                loadOrders()
            }
            // logout runs only after the user taps Yes. Cancel does nothing.
            R.id.action_logout -> confirm("Logout", getString(R.string.msg_logout_confirm)) { logout() }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Runs synchronously on the calling thread. Every call rereads all three statuses and every
     * price, even when only one group changed.
     */
    private fun loadOrders() {
        pagerAdapter.updateOrders(
            orderRepository.getGroupedOrdersByStatus(OrderStatus.PICKUP),
            orderRepository.getGroupedOrdersByStatus(OrderStatus.ENROUTE),
            orderRepository.getGroupedOrdersByStatus(OrderStatus.DELIVERED),
            BillPriceRepository.getInstance(this).getAllPrices()
        )
    }

    /**
     * Packs a group into extras for OrderDetailActivity. Only the first order id is sent, while
     * the other fields merge all of the group's orders. Example from the test: orders 5 and 6 for
     * one customer from two outlets give order_id 5, outlet_name "Main Outlet, Second Outlet",
     * notes "Ring twice; Ring twice" and items_text "Dosa x2\nDosa x2".
     */
    fun onOrderGroupClicked(group: OrderGroup) {
        val intent = Intent(this, OrderDetailActivity::class.java).apply {
            // first() throws if the group holds no order ids.
            putExtra("order_id", group.orderIds.first())
            putExtra("customer_name", group.customerName)
            putExtra("customer_phone", group.customerPhone)
            putExtra("customer_address", group.customerAddress)
            putExtra("outlet_name", group.outletDisplayText)
            // Drops null addresses and repeats before joining with ", ".
            putExtra("outlet_address", group.orders.mapNotNull { it.outletAddress }.distinct().joinToString(", "))
            putExtra("grand_total", group.combinedGrandTotal)
            putExtra("payment_mode", group.paymentModeDisplay)
            putExtra("order_status", group.orderStatus.name)
            putExtra("order_time", group.getFormattedTimestamp())
            // Notes are joined in order, so a note repeated across orders appears twice.
            putExtra("notes", group.allNotes.joinToString("; "))
            // One line per bill item. An empty billItemName falls back to menuItemName, and the
            // quantity is shown through toInt, so a quantity of 2 reads "Dosa x2".
            putExtra("items_text", group.allBillItems.joinToString("\n") {
                "${it.billItemName.ifEmpty { it.menuItemName }} x${it.quantity.toInt()}"
            })
        }
        startActivity(intent)
    }

    fun confirmMarkPickedUp(group: OrderGroup) {
        // Stores one pickup event per order id with the current local time, then marks the whole
        // group picked up. The test shows the group moving from the pickup tab to the enroute tab.
        confirm("Mark Picked Up", "Mark ${group.orderCount} order(s) for ${group.customerName} as picked up?") {
            // The service's pickup sync loop sends the stored events.
            PickupRepository.getInstance(this).insertPickupEvents(group.orderIds, now())
            orderRepository.markGroupPickedUp(group.groupKey)
            Logger.i("MainActivity: Group picked up: ${group.groupKey}")
            // Reload so the group leaves the pickup tab at once.
            loadOrders()
        }
    }

    fun confirmMarkDelivered(group: OrderGroup) {
        confirm("Mark Delivered", "Mark ${group.orderCount} order(s) for ${group.customerName} as delivered?") {
            // The service's delivery sync loop sends the stored events.
            DeliveryRepository.getInstance(this)
                .insertDeliveryEvents(group.orderIds, now(), WebSocketService.lastLocationString)
            orderRepository.markGroupDelivered(group.groupKey)
            Logger.i("MainActivity: Group delivered: ${group.groupKey}")
            loadOrders()
        }
    }

    private fun logout() {
        Logger.i("MainActivity: Logging out")
        // Prefs go first, so the service's onDestroy finds no login and schedules no restart.
        PrefsManager.clearAll()
        WebSocketService.stop(this)
        // The four repositories are emptied after the service is stopped, so no order, price or
        // unsynced event outlives the login.
        orderRepository.clearAll()
        PickupRepository.getInstance(this).clearAll()
        DeliveryRepository.getInstance(this).clearAll()
        BillPriceRepository.getInstance(this).clearAll()
        openLogin()
    }

    private fun openLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back cannot return to
        // the orders.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Shared Yes/Cancel dialog. A null listener on Cancel only dismisses it.
     */
    private fun confirm(title: String, message: String, onYes: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Yes") { _, _ -> onYes() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Location overlay while both providers are off; connection banner while there is no network. */
    private fun updateStatusViews() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location counts as on if either the GPS or the network provider is enabled. The overlay
        // shows only when both are off.
        val locationOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        binding.locationOverlay.visibility = if (locationOn) View.GONE else View.VISIBLE

        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val online = connectivity.activeNetworkInfo?.isConnected == true
        binding.connectionBanner.visibility = if (online) View.GONE else View.VISIBLE
    }

    /**
     * Local wall-clock time with seconds and no zone, used as the event time for pickups and
     * deliveries.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
}
