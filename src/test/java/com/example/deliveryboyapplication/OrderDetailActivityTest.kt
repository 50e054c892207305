/*
 * Drives OrderDetailActivity under Robolectric from a launch Intent carrying the order's fields as
 * extras, and checks what the screen shows and what it launches. The open helper builds a fresh
 * activity for a given status, so the tests share no state. The text extension reads a TextView's
 * content by view id.
 */
package com.example.deliveryboyapplication

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderDetailActivityTest {

    /**
     * setup() takes the activity through create, start and resume before get() returns it. No
     * notes extra is passed, and the first test expects the notes card to be GONE with this
     * intent.
     */
    private fun open(status: String) = Robolectric.buildActivity(OrderDetailActivity::class.java,
        Intent(app, OrderDetailActivity::class.java).putExtra("order_id", 42).putExtra("customer_name", "Asha")
            .putExtra("customer_phone", "9000000001").putExtra("grand_total", 250.5).putExtra("payment_mode", "UPI")
            .putExtra("order_status", status).putExtra("items_text", "Dosa x2")).setup().get()

    private fun OrderDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aGroupsValuesShowAndCallOpensTheDialer() {
        val activity = open("ENROUTE")
        assertEquals("Order #42", activity.text(R.id.tvOrderId))
        assertEquals("Asha", activity.text(R.id.tvCustomerName))
        assertEquals("ENROUTE", activity.text(R.id.tvStatus))
        // A grand_total of 250.5 is expected to show as "₹250.50": the rupee sign followed by two
        // decimals.
        assertEquals("₹250.50", activity.text(R.id.tvTotalAmount))
        assertEquals("Payment Mode: UPI", activity.text(R.id.tvPaymentMode))
        assertEquals("Dosa x2", activity.text(R.id.tvItems))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardNotes).visibility)
        activity.findViewById<View>(R.id.btnCall).performClick()
        // The click only records the dial intent; nothing runs a dialer. nextStartedActivity takes
        // that recorded intent off Robolectric's queue.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9000000001", dial.data.toString())
    }

    @Test
    fun thePaymentCardHidesForPickup() {
        // Only the status differs from the first test's intent, and with PICKUP the payment card
        // is expected to be GONE.
        assertEquals(View.GONE, open("PICKUP").findViewById<View>(R.id.cardPayment).visibility)
    }
}
