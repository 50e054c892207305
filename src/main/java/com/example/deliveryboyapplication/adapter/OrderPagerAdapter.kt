package com.example.deliveryboyapplication.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.example.deliveryboyapplication.fragment.OrderListFragment
import com.example.deliveryboyapplication.model.OrderGroup
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.util.Logger

class OrderPagerAdapter(
    fragmentActivity: FragmentActivity
) : FragmentStateAdapter(fragmentActivity) {

    private val fragmentManager = fragmentActivity.supportFragmentManager

    /**
     * Holds every fragment this adapter has created. A fragment that FragmentStateAdapter restores
     * itself after recreation, without calling createFragment, is not added here; fragmentAt finds
     * it in the fragment manager under the tag FragmentStateAdapter gives it, "f" + item id.
     */
    private val fragments = mutableMapOf<Int, OrderListFragment>()

    private fun fragmentAt(position: Int): OrderListFragment? = fragments[position]
        ?: fragmentManager.findFragmentByTag("f${getItemId(position)}") as? OrderListFragment

    override fun getItemCount(): Int = 3 // Pickup, Enroute, Delivered

    override fun createFragment(position: Int): Fragment {
        // Positions 0, 1 and 2 must stay in this order, matching the fragments indices used in
        // updateOrders.
        val status = when (position) {
            0 -> OrderStatus.PICKUP
            1 -> OrderStatus.ENROUTE
            2 -> OrderStatus.DELIVERED
            else -> OrderStatus.PICKUP
        }
        val fragment = OrderListFragment.newInstance(status)
        fragments[position] = fragment
        return fragment
    }

    /**
     * Updates orders in all fragments with grouped orders
     */
    fun updateOrders(
        pickupGroups: List<OrderGroup>,
        enrouteGroups: List<OrderGroup>,
        deliveredGroups: List<OrderGroup>,
        scannedPrices: Map<Int, Double> = emptyMap()
    ) {
        Logger.i("OrderPagerAdapter: Updating all fragments")
        fragmentAt(0)?.updateOrders(pickupGroups, scannedPrices)
        fragmentAt(1)?.updateOrders(enrouteGroups, scannedPrices)
        fragmentAt(2)?.updateOrders(deliveredGroups, scannedPrices)
    }
}
