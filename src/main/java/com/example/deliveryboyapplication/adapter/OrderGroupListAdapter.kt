/*
 * Renders each OrderGroup, one customer's orders merged together, as a card in a RecyclerView
 * list. ListAdapter holds the current list and uses GroupDiffCallback to decide which cards
 * change. onCreateViewHolder inflates a card binding, and onBindViewHolder passes the item at a
 * position to GroupViewHolder.bind, which fills every view from that group. Each of the three
 * constructor callbacks receives the tapped group: the card tap always fires, while the picked-up
 * and delivered buttons fire only when their callback is non-null and the status fits.
 * scannedPrices is read at bind time, so it must be set before the list is bound for totals to use
 * it.
 */
package com.example.deliveryboyapplication.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.deliveryboyapplication.R
import com.example.deliveryboyapplication.databinding.ItemOrderGroupBinding
import com.example.deliveryboyapplication.model.OrderGroup
import com.example.deliveryboyapplication.model.OrderStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Grouped order list adapter.
 * Each item represents one customer group with all their orders combined.
 */
class OrderGroupListAdapter(
    private val onGroupClick: (OrderGroup) -> Unit,
    private val onSwipeDeliver: ((OrderGroup) -> Unit)? = null,
    private val onMarkPickedUp: ((OrderGroup) -> Unit)? = null // "Mark Picked Up" button handler
) : ListAdapter<OrderGroup, OrderGroupListAdapter.GroupViewHolder>(GroupDiffCallback()) {

    // Scanned prices keyed by order id
    var scannedPrices: Map<Int, Double> = emptyMap()

    /**
     * Inflates with attachToParent false, because RecyclerView attaches the card to the parent
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val binding = ItemOrderGroupBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return GroupViewHolder(binding)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Declared inner so it can read the adapter's callbacks, scannedPrices and getItem. Views are
     * reused across groups, so bind sets or resets each view it touches on every call.
     */
    inner class GroupViewHolder(
        private val binding: ItemOrderGroupBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The card-tap listener is set once per holder and looks up the group at click time
         * through bindingAdapterPosition, so it follows whatever item the holder currently shows.
         * NO_POSITION, as happens while an item is being removed, is ignored.
         */
        init {
            binding.root.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onGroupClick(getItem(position))
                }
            }
        }

        fun bind(group: OrderGroup) {
            // Status badge
            binding.orderStatusText.text = group.orderStatus.name.uppercase()
            // Covers all three OrderStatus values handled here and gives the badge a fixed
            // background and text colour for each one.
            when (group.orderStatus) {
                OrderStatus.PICKUP -> {
                    binding.orderStatusText.setBackgroundColor(android.graphics.Color.parseColor("#FFC107"))
                    binding.orderStatusText.setTextColor(android.graphics.Color.parseColor("#000000"))
                }
                OrderStatus.ENROUTE -> {
                    binding.orderStatusText.setBackgroundColor(android.graphics.Color.parseColor("#4CAF50"))
                    binding.orderStatusText.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                }
                OrderStatus.DELIVERED -> {
                    binding.orderStatusText.setBackgroundColor(android.graphics.Color.parseColor("#9E9E9E"))
                    binding.orderStatusText.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                }
            }

            // The status-bar colour resources do not share the status names: ENROUTE uses
            // completed_color and DELIVERED uses cancelled_color.
            val colorRes = when (group.orderStatus) {
                OrderStatus.PICKUP -> R.color.pending_color
                OrderStatus.ENROUTE -> R.color.completed_color
                OrderStatus.DELIVERED -> R.color.cancelled_color
            }
            binding.statusBar.setBackgroundColor(
                ContextCompat.getColor(binding.root.context, colorRes)
            )

            // Show order count badge when there are multiple orders
            if (group.orderCount > 1) {
                binding.orderCountBadge.visibility = View.VISIBLE
                binding.orderCountBadge.text = "${group.orderCount} orders"
            } else {
                binding.orderCountBadge.visibility = View.GONE
            }

            // Customer info
            binding.customerNameText.text = group.customerName

            // The dial URI joins code and number with no space, while the shown text keeps one.
            // For example, code +1 and number 5550100 show "+1 5550100" and dial tel:+15550100.
            val fullPhone = "${group.customerPhoneCode}${group.customerPhone}"
            binding.customerPhoneText.text = "${group.customerPhoneCode} ${group.customerPhone}"
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            // The listener captures this bind's number and is replaced on the next bind.
            binding.customerPhoneText.setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$fullPhone")
                binding.root.context.startActivity(intent)
            }

            binding.customerAddressText.text = group.customerAddress

            // Outlet info
            if (group.outletNames.size > 1) {
                // More than one outlet shows a count plus outletDisplayText. Otherwise the first
                // order's outlet fields are shown, so this path needs the group to hold at least
                // one order.
                binding.outletNameText.text = "${group.outletNames.size} outlets"
                binding.outletLocationText.text = group.outletDisplayText
            } else {
                binding.outletNameText.text = group.orders.first().outletName
                binding.outletLocationText.text = group.orders.first().outletLocation
            }

            // Timestamp and elapsed time
            try {
                // Timestamps are expected as yyyy-MM-dd HH:mm:ss. A string that fails to parse
                // throws and lands in the catch, which shows the raw string and "Unknown".
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val orderDate = inputFormat.parse(group.orderTimestamp)

                val outputFormat = SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault())
                binding.timestampText.text = outputFormat.format(orderDate ?: Date())

                val currentTime = System.currentTimeMillis()
                // If parsing yields null, the order time falls back to now, so the card reads
                // "Just now". A timestamp in the future gives a negative difference, which also
                // falls under the < 1 case.
                val orderTime = orderDate?.time ?: currentTime
                val diffInMillis = currentTime - orderTime
                val diffInMinutes = (diffInMillis / 1000 / 60).toInt()

                // Worked example: 135 minutes elapsed gives hours 2 and mins 15, shown as "2h 15m
                // ago", while 45 minutes gives "45 min ago".
                val elapsedText = when {
                    diffInMinutes < 1 -> "Just now"
                    diffInMinutes < 60 -> "$diffInMinutes min ago"
                    else -> {
                        val hours = diffInMinutes / 60
                        val mins = diffInMinutes % 60
                        "${hours}h ${mins}m ago"
                    }
                }
                binding.elapsedTimeText.text = elapsedText

                // The elapsed colour has three bands: under 5 minutes, 5 to 14 minutes, and 15 or
                // more, each with its own fixed colour.
                val timeColor = when {
                    diffInMinutes < 5 -> "#4CAF50"
                    diffInMinutes < 15 -> "#FF9800"
                    else -> "#F44336"
                }
                binding.elapsedTimeText.setTextColor(android.graphics.Color.parseColor(timeColor))
            } catch (e: Exception) {
                binding.timestampText.text = group.orderTimestamp
                binding.elapsedTimeText.text = "Unknown"
            }

            // Combined order items with running index across all orders
            val itemsText = buildString {
                // index is declared outside the order loop, so numbering runs across all orders.
                // Two items in the first order and one in the second are numbered 1, 2, 3.
                var index = 1
                group.orders.forEach { order ->
                    // If multiple orders, show outlet separator
                    if (group.orderCount > 1) {
                        // A header naming the outlet and order id separates each order, but only
                        // when the group has more than one order.
                        append("--- ${order.outletName} (#${order.orderId}) ---\n")
                    }
                    order.billItems.forEach { item ->
                        val displayName = if (item.billItemName.isNotEmpty()) {
                            item.billItemName
                        } else {
                            item.menuItemName
                        }
                        // billItemName is used when it is non-empty, otherwise menuItemName.
                        // Quantity is shown truncated to an integer and only when above 1, so 3.0
                        // appends " x3". A note goes on its own indented line.
                        append("$index. $displayName")
                        if (item.menuItemType.isNotEmpty()) append(" (${item.menuItemType})")
                        if (item.quantity > 1) append(" x${item.quantity.toInt()}")
                        if (item.billItemNote.isNotEmpty()) append("\n   [${item.billItemNote}]")
                        append("\n")
                        index++
                    }
                }
            }.trimEnd()
            // trimEnd drops the trailing newline appended after the last item.
            binding.orderItemsText.text = itemsText

            // Collated notes
            if (group.allNotes.isNotEmpty()) {
                binding.billNoteText.visibility = View.VISIBLE
                // All collated notes are shown on one line, separated by "; ".
                binding.billNoteText.text = "Note: ${group.allNotes.joinToString("; ")}"
            } else {
                binding.billNoteText.visibility = View.GONE
            }

            // Combined item count
            binding.itemCountText.text = "${group.combinedItemCount} item${if (group.combinedItemCount != 1) "s" else ""}"

            // Grand Total — show scanned price if available, else combined grand total
            if (group.orderStatus == OrderStatus.PICKUP) {
                // PICKUP cards never show an amount; a price appears only once the group has left
                // PICKUP.
                binding.totalAmountText.text = "Scan to view price"
                binding.totalAmountText.setTextColor(android.graphics.Color.parseColor("#9E9E9E"))
            } else {
                // Sums scanned prices for those of the group's order ids that have one and skips
                // the rest. For example, orderIds [12, 15] with scannedPrices {12: 149.9} total
                // 149.9 and show "₹149", since toInt truncates. With no match the sum is 0, and
                // combinedGrandTotal is shown instead.
                val scannedTotal = group.orderIds
                    .mapNotNull { orderId -> this@OrderGroupListAdapter.scannedPrices[orderId] }
                    .sum()
                binding.totalAmountText.text = if (scannedTotal > 0)
                    "₹${scannedTotal.toInt()}" else "₹${group.combinedGrandTotal.toInt()}"
                binding.totalAmountText.setTextColor(android.graphics.Color.parseColor("#4CAF50"))
            }

            // Payment mode — hide if empty
            if (group.paymentModeDisplay.isNotEmpty()) {
                binding.payModeText.visibility = View.VISIBLE
                binding.payModeText.text = group.paymentModeDisplay
            } else {
                binding.payModeText.visibility = View.GONE
            }

            // Payment pending bar
            binding.paymentPendingBar.visibility = if (group.hasPaymentPending) View.VISIBLE else View.GONE

            // "Mark Picked Up" button - visible for PICKUP orders
            if (group.orderStatus == OrderStatus.PICKUP && onMarkPickedUp != null) {
                // The listener is set only while the button is shown and passes the group bound
                // now. The smart cast on onMarkPickedUp is allowed because it is a val.
                binding.btnMarkPickedUp.visibility = View.VISIBLE
                binding.btnMarkPickedUp.setOnClickListener {
                    onMarkPickedUp.invoke(group)
                }
            } else {
                binding.btnMarkPickedUp.visibility = View.GONE
            }

            // Swipe deliver button - show for all incomplete ENROUTE groups
            if (group.orderStatus == OrderStatus.ENROUTE && !group.isDelivered && onSwipeDeliver != null) {
                // Shown only for ENROUTE groups not flagged isDelivered, and only when a callback
                // was supplied.
                binding.btnMarkDelivered.visibility = View.VISIBLE
                binding.btnMarkDelivered.setOnClickListener {
                    onSwipeDeliver.invoke(group)
                }
            } else {
                binding.btnMarkDelivered.visibility = View.GONE
            }

            // DELIVERED orders: hide non-essential fields
            if (group.orderStatus == OrderStatus.DELIVERED) {
                // DELIVERED cards collapse to status, customer and total. This also hides
                // billNoteText, payModeText and paymentPendingBar even if earlier steps of bind
                // made them visible.
                binding.outletSection.visibility = View.GONE
                binding.itemsLabelText.visibility = View.GONE
                binding.orderItemsText.visibility = View.GONE
                binding.billNoteText.visibility = View.GONE
                binding.dividerView.visibility = View.GONE
                binding.itemCountRow.visibility = View.GONE
                binding.payModeText.visibility = View.GONE
                binding.paymentPendingBar.visibility = View.GONE
            } else {
                // Restores the sections hidden for DELIVERED, since a recycled holder may last
                // have shown a delivered group. The note, pay-mode and pending views keep the
                // visibility set earlier in bind.
                binding.outletSection.visibility = View.VISIBLE
                binding.itemsLabelText.visibility = View.VISIBLE
                binding.orderItemsText.visibility = View.VISIBLE
                binding.dividerView.visibility = View.VISIBLE
                binding.itemCountRow.visibility = View.VISIBLE
            }
        }
    }

    /**
     * areItemsTheSame matches cards by groupKey, so the same customer group keeps its identity
     * across list updates. areContentsTheSame uses OrderGroup equality, so a card rebinds only
     * when that equality differs; scannedPrices plays no part in the comparison.
     */
    class GroupDiffCallback : DiffUtil.ItemCallback<OrderGroup>() {
        override fun areItemsTheSame(oldItem: OrderGroup, newItem: OrderGroup): Boolean {
            return oldItem.groupKey == newItem.groupKey
        }

        override fun areContentsTheSame(oldItem: OrderGroup, newItem: OrderGroup): Boolean {
            return oldItem == newItem
        }
    }
}
