/*
 * Holds the user here until at least one order is stored, then moves to MainActivity. It registers
 * for order-change and FORCE_LOGOUT local broadcasts before starting WebSocketService. It checks
 * the database once on creation and again on every order-change broadcast. FORCE_LOGOUT sends the
 * user to LoginActivity as a fresh task instead.
 */
package com.example.deliveryboyapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.deliveryboyapplication.databinding.ActivityWaitingOrdersBinding
import com.example.deliveryboyapplication.db.OrderRepository
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.service.WebSocketService
import com.example.deliveryboyapplication.util.Logger

/**
 * Starts the service and waits until an order is stored, then hands over to MainActivity.
 */
class WaitingForOrdersActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWaitingOrdersBinding

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "FORCE_LOGOUT") openScreen(LoginActivity::class.java, clearTask = true)
            else openMainWhenOrdersExist()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWaitingOrdersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val filter = IntentFilter(WebSocketService.ACTION_ORDER_DATA_CHANGED).apply { addAction("FORCE_LOGOUT") }
        // Registered before the service starts, so no change broadcast sent after the start can be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        WebSocketService.start(this)
        // Catches orders already stored before any broadcast, so the screen does not wait
        // needlessly.
        openMainWhenOrdersExist()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun openMainWhenOrdersExist() {
        val repository = OrderRepository.getInstance(this)
        // Checks every status, so an order that is only delivered still opens the main screen.
        if (OrderStatus.entries.any { repository.getOrdersByStatus(it).isNotEmpty() }) {
            Logger.i("WaitingForOrdersActivity: Orders present, opening main")
            openScreen(MainActivity::class.java, clearTask = false)
        }
    }

    private fun openScreen(screen: Class<*>, clearTask: Boolean) {
        // A second broadcast arriving after finish() must not start another screen.
        if (isFinishing) return
        val intent = Intent(this, screen)
        // Only the login route clears the task. MainActivity is started on top of the existing
        // task.
        if (clearTask) intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
}
