/*
 * Shows one order built entirely from Intent extras, each with a default when absent, and lets the
 * courier open the phone dialer for the customer. loadOrderDetails fills the views and stores the
 * phone number in a field that the call button's listener reads later.
 */
package com.example.deliveryboyapplication

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.deliveryboyapplication.databinding.ActivityOrderDetailBinding
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.util.Logger

class OrderDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOrderDetailBinding
    private var customerPhone: String = ""
    private var customerAddress: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        loadOrderDetails()
        setupClickListeners()
    }

    private fun loadOrderDetails() {
        // Absent extras fall back to defaults: a missing order_id shows as "Order #0", and a
        // missing status is treated as PICKUP.
        val orderId = intent.getIntExtra("order_id", 0)
        val customerName = intent.getStringExtra("customer_name") ?: "Unknown"
        customerPhone = intent.getStringExtra("customer_phone") ?: ""
        customerAddress = intent.getStringExtra("customer_address") ?: ""
        val outletName = intent.getStringExtra("outlet_name") ?: "Unknown"
        val outletAddress = intent.getStringExtra("outlet_address") ?: ""
        val grandTotal = intent.getDoubleExtra("grand_total", 0.0)
        val paymentMode = intent.getStringExtra("payment_mode") ?: "Cash"
        val orderStatusStr = intent.getStringExtra("order_status") ?: "PICKUP"
        val orderTime = intent.getStringExtra("order_time") ?: ""
        val notes = intent.getStringExtra("notes") ?: ""
        val itemsText = intent.getStringExtra("items_text") ?: ""

        // valueOf needs the exact constant name, so "enroute" or any unknown value throws and is
        // shown as PICKUP instead of crashing.
        val orderStatus = try {
            OrderStatus.valueOf(orderStatusStr)
        } catch (e: Exception) {
            OrderStatus.PICKUP
        }

        Logger.i("OrderDetailActivity: Loading order #$orderId")

        binding.tvOrderId.text = "Order #$orderId"
        binding.tvOrderTime.text = orderTime

        // Status badge
        binding.tvStatus.text = orderStatus.name
        // The when has no else branch, so it must cover every OrderStatus constant; adding a
        // constant needs a badge here for this to compile.
        binding.tvStatus.setBackgroundResource(when (orderStatus) {
            OrderStatus.PICKUP -> R.drawable.status_badge_pickup
            OrderStatus.ENROUTE -> R.drawable.status_badge_enroute
            OrderStatus.DELIVERED -> R.drawable.status_badge_delivered
        })

        // Customer info
        binding.tvCustomerName.text = customerName
        binding.tvCustomerPhone.text = customerPhone
        binding.tvCustomerAddress.text = customerAddress

        // Outlet info
        binding.tvOutletName.text = outletName
        binding.tvOutletAddress.text = outletAddress

        // Payment info
        if (orderStatus == OrderStatus.PICKUP) {
            binding.cardPayment.visibility = View.GONE
        } else {
            binding.cardPayment.visibility = View.VISIBLE
            binding.tvTotalAmount.text = String.format("₹%.2f", grandTotal)
            binding.tvPaymentMode.text = "Payment Mode: $paymentMode"
        }

        // Items
        if (itemsText.isNotBlank()) {
            binding.cardItems.visibility = View.VISIBLE
            binding.tvItems.text = itemsText
        } else {
            binding.cardItems.visibility = View.GONE
        }

        // Notes
        if (notes.isNotBlank()) {
            binding.cardNotes.visibility = View.VISIBLE
            binding.tvNotes.text = notes
        } else {
            binding.cardNotes.visibility = View.GONE
        }
    }

    private fun setupClickListeners() {
        binding.btnCall.setOnClickListener {
            // With no number the button does nothing. ACTION_DIAL only opens the dialer pre-filled
            // with the number, and the user still places the call.
            if (customerPhone.isNotBlank()) {
                Logger.i("OrderDetailActivity: Calling customer: $customerPhone")
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$customerPhone")
                startActivity(intent)
            }
        }
    }
}
