package com.example.deliveryboyapplication.service

import android.content.Context
import com.example.deliveryboyapplication.db.DeliveryRepository
import com.example.deliveryboyapplication.db.PickupRepository
import com.example.deliveryboyapplication.util.Logger

/**
 * Deletes the pickup and delivery events that already reached the server; unsynced ones stay.
 * WebSocketService runs it every 60 s.
 */
fun runCleanupCoroutine(context: Context) {
    // The two repositories are cleaned independently; their counts are only logged.
    val pickups = PickupRepository.getInstance(context).deleteSyncedEvents()
    val deliveries = DeliveryRepository.getInstance(context).deleteSyncedEvents()
    Logger.i("Cleanup: removed $pickups pickup and $deliveries delivery events")
}
