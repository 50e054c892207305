/*
 * Defines the three status values an order can hold.
 */
package com.example.deliveryboyapplication.model

enum class OrderStatus {
    PICKUP,
    ENROUTE,
    DELIVERED
}
