/*
 * Shows the order groups for one OrderStatus in a vertical RecyclerView. newInstance stores the
 * status in the fragment's arguments, and onCreate reads it back before any view exists. That
 * status then decides which swipe and pickup callbacks the adapter receives and which empty-list
 * text is shown. Taps and confirmations go to the hosting MainActivity. Order data comes in only
 * when the host calls updateOrders, which does nothing while the view is absent.
 */
package com.example.deliveryboyapplication.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.deliveryboyapplication.MainActivity
import com.example.deliveryboyapplication.adapter.OrderGroupListAdapter
import com.example.deliveryboyapplication.databinding.FragmentOrderListBinding
import com.example.deliveryboyapplication.model.OrderGroup
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.util.Logger

/**
 * Reusable fragment that displays the list of order groups for a single OrderStatus.
 */
class OrderListFragment : Fragment() {

    /**
     * Null from onDestroyView until the next onCreateView; reading binding in that gap throws, so
     * code that may run without a view checks _binding instead.
     */
    private var _binding: FragmentOrderListBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: OrderGroupListAdapter
    /**
     * Kept as PICKUP when no status argument was supplied.
     */
    private var orderStatus: OrderStatus = OrderStatus.PICKUP

    companion object {
        private const val ARG_STATUS = "status"

        /**
         * The status travels as its enum name in the arguments Bundle, so a fragment recreated by
         * the system reads back the same status.
         */
        fun newInstance(status: OrderStatus): OrderListFragment {
            val fragment = OrderListFragment()
            val args = Bundle()
            args.putString(ARG_STATUS, status.name)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(ARG_STATUS)?.let {
            // valueOf throws IllegalArgumentException if the stored string matches no OrderStatus
            // constant.
            orderStatus = OrderStatus.valueOf(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentOrderListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        updateEmptyMessage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setupRecyclerView() {
        // Only ENROUTE lists get a deliver-swipe callback and only PICKUP lists get a picked-up
        // callback; other statuses pass null for both. If the host is not a MainActivity, the safe
        // cast turns every callback into a no-op.
        adapter = OrderGroupListAdapter(
            onGroupClick = { group ->
                (activity as? MainActivity)?.onOrderGroupClicked(group)
            },
            onSwipeDeliver = if (orderStatus == OrderStatus.ENROUTE) ({ group ->
                (activity as? MainActivity)?.confirmMarkDelivered(group)
            }) else null,
            onMarkPickedUp = if (orderStatus == OrderStatus.PICKUP) ({ group ->
                (activity as? MainActivity)?.confirmMarkPickedUp(group)
            }) else null
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The qualifier is needed because inside apply a bare adapter means the RecyclerView's
            // own property.
            adapter = this@OrderListFragment.adapter
        }
    }

    private fun updateEmptyMessage() {
        binding.tvEmptyMessage.text = when (orderStatus) {
            OrderStatus.PICKUP -> "No pickup orders"
            OrderStatus.ENROUTE -> "No orders enroute"
            OrderStatus.DELIVERED -> "No delivered orders"
        }
    }

    fun updateOrders(groups: List<OrderGroup>, scannedPrices: Map<Int, Double> = emptyMap()) {
        Logger.i("OrderListFragment: Updating ${orderStatus.name} with ${groups.size} groups")
        // The log line runs even when the update is dropped because the view is not there.
        if (_binding == null) return
        adapter.scannedPrices = scannedPrices
        // toList hands the adapter a new list instance rather than the caller's own list.
        adapter.submitList(groups.toList())
        // An empty list hides the RecyclerView and shows emptyView; any group reverses this.
        if (groups.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyView.visibility = View.VISIBLE
        } else {
            binding.recyclerView.visibility = View.VISIBLE
            binding.emptyView.visibility = View.GONE
        }
    }
}
