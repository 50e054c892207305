/*
 * Sends all app logging to android.util.Log under one tag, so a single tag filter shows
 * everything. The ws helpers fix the wording and level of WebSocket events: info for connecting,
 * connected, closed and reconnecting, debug for messages, error with a stack trace for failures.
 */
package com.example.deliveryboyapplication.util

import android.util.Log

/**
 * The app's single log tag, with shorthands for the WebSocket life cycle.
 */
object Logger {

    private const val TAG = "DeliveryBoyApp"

    fun i(message: String) { Log.i(TAG, message) }

    fun d(message: String) { Log.d(TAG, message) }

    fun w(message: String) { Log.w(TAG, message) }

    fun e(message: String) { Log.e(TAG, message) }

    /**
     * Logs the throwable's stack trace with the message.
     */
    fun e(message: String, throwable: Throwable) { Log.e(TAG, message, throwable) }

    fun wsConnecting(url: String) = i("WebSocket: connecting to $url")

    fun wsConnected() = i("WebSocket: connected")

    /**
     * Logs the full message text, at debug level only.
     */
    fun wsMessage(text: String) = d("WebSocket: message $text")

    fun wsClosed(code: Int, reason: String) = i("WebSocket: closed code=$code reason=$reason")

    fun wsError(message: String, throwable: Throwable) = e("WebSocket: $message", throwable)

    /**
     * attempt is printed as given. This helper does no counting.
     */
    fun wsReconnecting(attempt: Int) = i("WebSocket: reconnecting, attempt $attempt")
}
