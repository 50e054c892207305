/*
 * Runs a foreground service that keeps one authenticated WebSocket open, records GPS readings into
 * local SQLite files and posts queued pickup and delivery events over HTTP. Socket messages are
 * dispatched by type: location requests tag a batch that drainQueue sends one at a time, deleting
 * each file when its ACK arrives; order snapshots are routed and stored through OrderRepository;
 * token messages update stored credentials. connectionLock and socketGeneration let callbacks of a
 * replaced socket ignore themselves. Main-looper handlers drive health, location and cleanup
 * checks, two IO loops sync every 10 s, and onDestroy tears everything down before it may schedule
 * a restart.
 */
package com.example.deliveryboyapplication.service

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.deliveryboyapplication.LoginActivity
import com.example.deliveryboyapplication.MainActivity
import com.example.deliveryboyapplication.R
import com.example.deliveryboyapplication.db.BillPriceRepository
import com.example.deliveryboyapplication.db.DeliveryRepository
import com.example.deliveryboyapplication.db.LocationDbManager
import com.example.deliveryboyapplication.db.OrderRepository
import com.example.deliveryboyapplication.db.PickupRepository
import com.example.deliveryboyapplication.model.OrderData
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.util.Logger
import com.example.deliveryboyapplication.util.PrefsManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Works as a started service only: onBind returns null, so it is driven by the companion start and
 * stop helpers, and the restart alarm creates it again after an unplanned onDestroy or task
 * removal. Main-thread handlers, OkHttp listener threads and IO coroutines all touch its fields,
 * which is why connection, send and refresh state each have their own lock object.
 */
class WebSocketService : Service() {

    /**
     * Guards isConnecting, socketGeneration and the webSocket reference whenever a connect attempt
     * or a listener callback decides whether it is current. The health check calls
     * connectWebSocket while already holding this lock; that nests without deadlock because JVM
     * monitors are reentrant on the same thread.
     */
    private val connectionLock = Any()  // Synchronization for connection state

    private val cleanupHandler = Handler(Looper.getMainLooper())
    /**
     * Fires on the main looper every 60 seconds, the first time one minute after onCreate. Each
     * tick starts a fresh IO coroutine for runCleanupCoroutine and reschedules itself at once
     * without waiting for it, so the chain keeps going until onDestroy removes it, whatever the
     * coroutine does.
     */
    private val cleanupRunnable = object : Runnable {
        override fun run() {
            // Launch a new coroutine to run the cleanup
            CoroutineScope(Dispatchers.IO).launch {
                runCleanupCoroutine(this@WebSocketService)
            }
            // Reschedule next cleanup in 1 minute
            cleanupHandler.postDelayed(this, 60 * 1000L)
        }
    }



    /**
     * Zero means no outage is being timed. The health check stamps it on the first tick that finds
     * no socket, and onOpen clears it. With checks every 60 s and a 300000 ms threshold, an outage
     * first seen at time T raises the warning at the check at T+300 s, the sixth failing check in
     * a row.
     */
    private var disconnectedSince: Long = 0L  // Track when disconnection started
    private val healthCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Repeats every healthCheckInterval only while isManualClose is false; once a logout sets it,
     * the runnable stops posting itself. It reconnects only when there is no socket object, no
     * open connection and no attempt in progress, so a socket that exists but has not opened yet
     * is left to its own callbacks.
     */
    private val healthCheckRunnable = object : Runnable {
        override fun run() {
            if (!isManualClose) {
                synchronized(connectionLock) {
                    if (!isWebSocketConnected && webSocket == null && !isConnecting) {
                        Logger.w("$TAG: Health check: WebSocket not connected, attempting reconnection...")

                        // Track disconnection start time
                        if (disconnectedSince == 0L) {
                            disconnectedSince = System.currentTimeMillis()
                        }

                        // Check if disconnected for too long (more than 5 minutes)
                        val disconnectedDuration = System.currentTimeMillis() - disconnectedSince
                        // The flag makes the warning fire once per outage; it and
                        // disconnectedSince are reset only by a successful onOpen, so failed
                        // reconnect attempts keep the outage timer running.
                        if (disconnectedDuration >= longDisconnectionThreshold && !longDisconnectionNotificationSent) {
                            Logger.e("$TAG: WebSocket disconnected for ${disconnectedDuration / 1000}s - sending notification")
                            sendLoginRequiredNotification("Connection lost. Please check your network or login again.")
                            longDisconnectionNotificationSent = true
                        }

                        connectWebSocket()
                    }
                }
                healthCheckHandler.postDelayed(this, healthCheckInterval)
            }
        }
    }

    /**
     * Kept so stopLocationUpdates can unregister the same instance that was registered; null means
     * no updates are registered.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Written by the location callback on the main looper and read on the OkHttp thread in
     * handleLocationRequest as the fallback point when a tagged batch has no rows.
     */
    @Volatile private var lastKnownLocation: Location? = null
    // Track location enabled state
    @Volatile private var isLocationCurrentlyEnabled = true
    private val locationStatusHandler = Handler(Looper.getMainLooper())
    /**
     * Polls provider state every LOCATION_CHECK_INTERVAL on the main looper; posted in onCreate
     * and removed in onDestroy.
     */
    private val locationStatusRunnable = object : Runnable {
        override fun run() {
            checkLocationEnabled()
            locationStatusHandler.postDelayed(this, LOCATION_CHECK_INTERVAL)
        }
    }

    companion object {
        private const val TAG = "WebSocketService"
        private const val CHANNEL_SERVICE = "delivery_service_channel"
        private const val CHANNEL_ORDERS = "new_orders_channel"
        private const val CHANNEL_LOGIN = "login_required_channel"
        private const val NOTIFICATION_ID_SERVICE = 1001
        private const val NOTIFICATION_ID_NEW_ORDER = 1002
        /**
         * Sent as the pos query parameter of the socket URL on every connect.
         */
        private const val POS_VERSION = "2.0.0"
        /**
         * Broadcast locally with no extras after each active_orders snapshot has been written to
         * OrderRepository, so receivers reread the repository rather than reading order data from
         * the intent.
         */
        const val ACTION_ORDER_DATA_CHANGED = "com.example.deliveryboyapplication.ORDER_DATA_CHANGED"


        private const val CHANNEL_LOCATION_ALERT         = "location_alert_channel"
        private const val NOTIFICATION_ID_LOCATION_OFF     = 1003
        private const val LOCATION_CHECK_INTERVAL          = 5_000L          // 5 seconds

        /**
         * Process-wide copy of the latest location as "latitude,longitude", readable from other
         * classes but set only by the location callback; it stays "0.0,0.0" until the first
         * reading and keeps its last value after the service stops, since it lives in the
         * companion object.
         */
        @Volatile
        var lastLocationString: String = "0.0,0.0"
            private set

        /**
         * On API 26 and later startForegroundService obliges the service to call startForeground
         * shortly after starting, which onStartCommand does before any other work.
         */
        fun start(context: Context) {
            val intent = Intent(context, WebSocketService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * stopService leads to onDestroy; since only performLogout sets isManualClose, onDestroy
         * then goes through scheduleRestart, which returns early when the user is logged out or
         * has no refresh token.
         */
        fun stop(context: Context) {
            val intent = Intent(context, WebSocketService::class.java)
            context.stopService(intent)
        }
    }

    /**
     * The current socket; it is set only by connectWebSocket after newWebSocket returns and
     * cleared by callbacks, teardown and refresh handling. Readers copy it into a local before use
     * because another thread may null it meanwhile.
     */
    private var webSocket: WebSocket? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationDbManager: LocationDbManager
    /**
     * Set true only by performLogout and back to false at the start of every connectWebSocket;
     * while true, close and failure callbacks do not reconnect, the health check stops
     * rescheduling, and onDestroy and onTaskRemoved skip the restart alarm.
     */
    private var isManualClose = false
    /**
     * Counts reconnect schedules since the last successful open; it is only logged, because every
     * attempt waits the same fixed reconnectDelay.
     */
    private var reconnectAttempts = 0
    private var isWebSocketConnected = false
    /**
     * Consecutive failed refresh calls in refreshTokenAndReconnect. With maxTokenRefreshRetries at
     * 3, failures one and two schedule a retry after tokenRefreshRetryDelay, and the third resets
     * the count to 0 and falls back to a normal reconnect.
     */
    private var tokenRefreshRetryCount = 0
    private val maxTokenRefreshRetries = 3
    private val tokenRefreshRetryDelay = 5000L  // 5 seconds
    private lateinit var pickupRepository: PickupRepository
    private lateinit var deliveryRepository: DeliveryRepository
    private lateinit var billPriceRepository: BillPriceRepository

    // Coroutine jobs — cancelled in onDestroy to stop the loops cleanly.
    private var pickupSyncJob: Job? = null
    private var deliverySyncJob: Job? = null

    // ── Reliable location sync state ─────────────────────────────────────────
    // At most ONE loc_id is held here while we wait for the server ACK.
    // All other tagged DBs stay queued on disk until the ACK fires.
    private val sentPendingAck = mutableSetOf<Long>()   // loc_ids sent but not yet ACKed
    private val sendLock = Any()                         // guards sentPendingAck

    // Enhanced reconnection settings
    private val reconnectHandler = Handler(Looper.getMainLooper())
    /**
     * Fixed wait before every reconnect with no backoff, so a server that keeps refusing is
     * retried every 3 s.
     */
    private val reconnectDelay = 3000L // 3 seconds between reconnection attempts
    private val healthCheckInterval = 60000L // 60 seconds health check interval
    private val longDisconnectionThreshold = 5 * 60 * 1000L  // 5 minutes in milliseconds
    private var longDisconnectionNotificationSent = false  // Track if notification already sent

    // Tracking for new orders
    private val pickupOrders = mutableListOf<OrderData>()
    private val enrouteOrders = mutableListOf<OrderData>()
    private val deliveredOrders = mutableListOf<OrderData>()
    /**
     * uniqueId values from the previous snapshot across all three lists; a pickup order counts as
     * new when its uniqueId is absent here.
     */
    private val previousOrderIds = mutableSetOf<String>()  // Track previous order IDs

    // Refresh token guards
    private var isRefreshing = false
    private val refreshLock = Any()

    /**
     * True from the moment connectWebSocket claims an attempt until a callback of that same
     * generation (open, closing, closed or failure) or a missing token clears it; while true,
     * further connect calls return at once.
     */
    private var isConnecting = false
    /**
     * Bumped by every connect attempt and by onDestroy. Each listener captures the value of its
     * own attempt, and any callback whose captured value no longer matches is treated as belonging
     * to a replaced socket.
     */
    private var socketGeneration = 0

    /**
     * Shared by the socket and all HTTP calls. The 30 s ping lets OkHttp notice a silently dead
     * connection and report it through onFailure, which then schedules a reconnect.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * Initialises PrefsManager before anything reads tokens and opens the active location database
     * before startLocationUpdates, so the first reading has somewhere to be stored. Loops and
     * timers start here rather than in onStartCommand, so repeated start commands never create
     * duplicate loops.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.i("$TAG: onCreate")

        PrefsManager.init(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationDbManager = LocationDbManager(this)
        locationDbManager.openActiveDb()   // create/open the active location DB on startup
        deliveryRepository = DeliveryRepository.getInstance(this)
        pickupRepository = PickupRepository.getInstance(this)
        billPriceRepository = BillPriceRepository.getInstance(this)
        createNotificationChannels()
        acquireWakeLock()

        startLocationUpdates()

        locationStatusHandler.postDelayed(locationStatusRunnable, LOCATION_CHECK_INTERVAL)

        startDeliverySyncLoop()   // syncs delivery events every 10 s
        startPickupSyncLoop()    // same pattern, symmetric with delivery sync
        cleanupHandler.postDelayed(cleanupRunnable, 60 * 1000L)
    }

    /**
     * Enters the foreground before any other work, as startForegroundService requires. If that
     * throws, the service stops with START_NOT_STICKY; because isManualClose is still false, the
     * resulting onDestroy still goes through scheduleRestart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.i("$TAG: onStartCommand")
        val notification = createServiceNotification()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On Android 14+, include foregroundServiceType based on available permissions.
                val hasFine = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val hasCoarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                // Android 14 and later reject the location type without a location permission, so
                // it is added only when fine or coarse access is granted; data sync is declared in
                // both cases.
                val fgsType = if (hasFine || hasCoarse) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                }
                startForeground(NOTIFICATION_ID_SERVICE, notification, fgsType)
            } else {
                // Older Android versions
                startForeground(NOTIFICATION_ID_SERVICE, notification)
            }
        } catch (e: Exception) {
            Logger.e("$TAG: startForeground failed: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }

        // CRITICAL: Only connect WebSocket if not already connected
        // This prevents duplicate connections when service is restarted
        if (!isWebSocketConnected && webSocket == null) {
            Logger.i("$TAG: WebSocket not connected, initiating connection...")
            connectWebSocket()
        } else {
            Logger.i("$TAG: WebSocket already connected, skipping connection attempt")
        }

        // Start health check to monitor WebSocket connection
        healthCheckHandler.removeCallbacks(healthCheckRunnable)
        healthCheckHandler.postDelayed(healthCheckRunnable, healthCheckInterval)

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null intent on recreation takes the same path.
        return START_STICKY
    }


    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Stops every timer, loop and location source before touching the socket so none of them can
     * start a new connection during teardown. isManualClose is captured before the socket is
     * closed because it decides whether the restart alarm is set.
     */
    override fun onDestroy() {
        Logger.i("$TAG: onDestroy")
        healthCheckHandler.removeCallbacks(healthCheckRunnable)

        locationStatusHandler.removeCallbacks(locationStatusRunnable)
        deliverySyncJob?.cancel()
        pickupSyncJob?.cancel()
        cleanupHandler.removeCallbacks(cleanupRunnable)

        cancelLocationOffNotification()
        stopLocationUpdates()
        // Closed after location updates are removed; both run on the main looper, so no callback
        // can insert into the database after it is closed.
        locationDbManager.close()

        val wasManuallyClosed = isManualClose

        // CRITICAL: Reset connection state
        isWebSocketConnected = false
        // Close code 1000 is a normal close. The generation moves on first, so the socket's
        // onClosed is stale and schedules no reconnect after the service is gone; a reconnect
        // already scheduled is dropped.
        synchronized(connectionLock) { socketGeneration++ }
        reconnectHandler.removeCallbacksAndMessages(null)
        webSocket?.close(1000, "Service stopping")
        webSocket = null

        releaseWakeLock()

        if (!wasManuallyClosed) {
            // Service destroyed unexpectedly - try to restart
            Logger.w("$TAG: Service destroyed unexpectedly, scheduling restart...")
            scheduleRestart()
        }

        super.onDestroy()
    }

    /**
     * Runs when the task is swiped away from recents; the alarm is set only when no logout has
     * happened, and scheduleRestart checks login state again itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // When user swipes the app away, keep service alive by scheduling restart
        Logger.i("$TAG: onTaskRemoved - scheduling restart")
        if (!isManualClose) {
            scheduleRestart()
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Serialised by isConnecting under connectionLock: one attempt at a time bumps the generation,
     * detaches the old socket and opens a new one. Example: the live socket is generation 4; a new
     * call makes it 5 and cancels the old socket, whose onFailure then compares its captured 4
     * with 5 and returns without scheduling a reconnect, while the new socket's callbacks carry 5
     * and act normally.
     */
    private fun connectWebSocket() {
        // Synchronize connection attempts and properly manage socket lifecycle
        val myGeneration: Int
        var socketToCancel: WebSocket? = null
        synchronized(connectionLock) {
            if (isConnecting) {
                Logger.i("$TAG: Connection attempt already in progress, skipping...")
                return
            }
            isConnecting = true
            socketGeneration++
            myGeneration = socketGeneration
            socketToCancel = webSocket
            webSocket = null
            isWebSocketConnected = false
        }
        // Cancel OUTSIDE lock — safe now that connectWebSocket is serialized
        socketToCancel?.cancel()
        // Resets the logout flag, so any connect call re-enables the reconnect paths and the
        // health check's rescheduling.
        isManualClose = false

        val refreshToken = PrefsManager.getRefreshToken()

        // isConnecting is released before logging out so the flag is not left set and later
        // attempts are not blocked.
        if (refreshToken.isNullOrBlank()) {
            Logger.e("$TAG: No refresh token found, logging out")
            synchronized(connectionLock) { isConnecting = false }
            performLogout()
            return
        }

        val wsUrl = "wss://server.example/ws/dex?pos=$POS_VERSION"
        Logger.wsConnecting(wsUrl)
        Logger.i("$TAG: Refresh token present")

        // The stored refresh token is sent as the bearer credential on the upgrade request; a 4401
        // close later sends onClosed down the token refresh path.
        val request = Request.Builder()
            .url(wsUrl)
            .addHeader("Authorization", "Bearer $refreshToken")
            .build()

        // newWebSocket returns at once and connects in the background; all listener methods below
        // run on OkHttp threads, not on the main thread.
        val newSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            // A stale open cancels its own socket so only the current generation stays connected.
            // A current open resets the retry counters and outage timer, empties the in-flight ACK
            // set and drains the location queue so batches tagged while offline go out now.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(connectionLock) {
                    if (socketGeneration != myGeneration) {
                        Logger.w("$TAG: onOpen stale (gen $myGeneration vs $socketGeneration), ignoring")
                        webSocket.cancel()
                        return
                    }
                    isConnecting = false
                }
                Logger.wsConnected()
                isWebSocketConnected = true
                reconnectAttempts = 0
                tokenRefreshRetryCount = 0  // Reset retry counter on successful connection
                disconnectedSince = 0L  // Reset disconnection timer
                longDisconnectionNotificationSent = false  // Reset notification flag
                updateServiceNotification("Online - Waiting for orders")
                // Clear any stale in-flight loc_ids from a previous connection.
                // Any tagged DBs left on disk will be re-sent when drainQueue() fires.
                synchronized(sendLock) { sentPendingAck.clear() }
                drainQueue()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Logger.wsMessage(text)
                handleMessage(text)
            }

            // Answers the peer's close frame with a normal close so the handshake completes and
            // onClosed follows; reconnect decisions are left to onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(connectionLock) {
                    if (socketGeneration != myGeneration) return
                    isConnecting = false
                }
                isWebSocketConnected = false
                webSocket.close(1000, null)
            }

            // Only a current-generation close reconnects, and only when no logout is under way.
            // Close code 4401 goes through the token refresh path, which reconnects after storing
            // new tokens; any other code reconnects after reconnectDelay with the same token.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Logger.wsClosed(code, reason)
                synchronized(connectionLock) {
                    if (socketGeneration != myGeneration) {
                        Logger.i("$TAG: onClosed stale (gen $myGeneration vs $socketGeneration), ignoring")
                        return
                    }
                    isConnecting = false
                    // The closed socket is dropped, so the health check sees no socket.
                    this@WebSocketService.webSocket = null
                }
                isWebSocketConnected = false

                if (!isManualClose) {
                    if (code == 4401) {
                        // Token expired - refresh and reconnect
                        Logger.w("$TAG: WebSocket closed with 4401 - Token expired, refreshing...")
                        updateServiceNotification("Token expired - Refreshing...")
                        refreshTokenAndReconnect()
                    } else {
                        // Other close codes - just reconnect
                        Logger.i("$TAG: WebSocket closed with code $code, reconnecting...")
                        updateServiceNotification("Disconnected - Reconnecting...")
                        scheduleReconnect()
                    }
                }
            }

            // Covers connect errors, ping timeouts and cancelled sockets. A stale failure, such as
            // the one caused by cancelling a replaced socket, returns before touching state; a
            // current one clears the socket so the health check also sees it gone, then reconnects
            // unless a logout is under way.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(connectionLock) {
                    if (socketGeneration != myGeneration) {
                        Logger.i("$TAG: onFailure stale (gen $myGeneration vs $socketGeneration), ignoring")
                        return
                    }
                    isConnecting = false
                    // The failed socket is dropped, so the health check sees no socket.
                    this@WebSocketService.webSocket = null
                }
                Logger.wsError("Connection failure: ${t.message}", t)
                Logger.e("$TAG: Response code: ${response?.code}, message: ${response?.message}")
                isWebSocketConnected = false
                updateServiceNotification("Connection failed - Reconnecting...")
                if (!isManualClose) {
                    scheduleReconnect()
                }
            }
        })
        // Install the new socket only if no newer attempt has superseded this one
        synchronized(connectionLock) {
            if (webSocket == null && socketGeneration == myGeneration) {
                webSocket = newSocket
            } else {
                Logger.w("$TAG: connectWebSocket: discarding newSocket (gen $myGeneration superseded)")
                newSocket.cancel()
            }
        }
    }

    /**
     * Posts one delayed connect on the main looper. Several posts can queue up, for example from
     * onFailure and a failed send; the first to run claims isConnecting and later ones return at
     * once while that attempt is still pending.
     */
    private fun scheduleReconnect() {
        reconnectAttempts++

        Logger.wsReconnecting(reconnectAttempts)


        reconnectHandler.postDelayed({
            connectWebSocket()
        }, reconnectDelay)
    }

    /**
     * Runs on an OkHttp listener thread. Messages without a type field are dropped without a log
     * line, unknown types are logged, and any parse or handler exception is caught here so one bad
     * frame does not end the listener.
     */
    private fun handleMessage(text: String) {
        try {
            val json = JSONObject(text)

            if (json.has("type")) {
                val messageType = json.getString("type")
                Logger.i("$TAG: Message type: $messageType")

                when (messageType) {
                    "req_loc" -> {
                        val locId = json.optLong("loc_id", -1L)
                        Logger.i("$TAG: Received location request, loc_id: $locId")
                        handleLocationRequest(locId)
                        return
                    }
                    "ack" -> {
                        // An ACK without loc_id is ignored, so the held batch stays pending until
                        // a matching ACK arrives or the next onOpen empties the in-flight set.
                        val locId = json.optLong("loc_id", -1L)
                        Logger.i("$TAG: Received ACK, loc_id: $locId")
                        if (locId != -1L) handleLocationAck(locId)
                        return
                    }
                    "active_orders" -> {
                        // Format: { "type": "active_orders", "orders": { "enroute": [], "delivered": [] } }
                        handleActiveOrders(json)
                        return
                    }
                    "expired" -> {
                        // Server notification that your access token expired
                        Logger.w("$TAG: Received expired message - refreshing token as backup")
                        // Refreshes over HTTP and reports the new token on the open socket; the
                        // connection is kept when that send succeeds.
                        refreshTokenAndSendToServer()
                        return
                    }
                    "refresh" -> {
                        // Server sends new tokens
                        // Format: { "type": "refresh", "tokens": { "access": "...", "refresh": "..." } }
                        Logger.i("$TAG: Received refresh tokens from server")
                        handleTokenRefresh(json)
                        return
                    }
                    else -> {
                        Logger.w("$TAG: Unknown message type: $messageType")
                    }
                }
            }

        } catch (e: Exception) {
            Logger.e("$TAG: Error parsing message: ${e.message}", e)
        }
    }

    /**
     * Replaces the in-memory lists from the snapshot and writes each to OrderRepository under its
     * status. Enroute orders are grouped by groupKey, and a whole group counts as enroute when any
     * member's orderId has a stored bill price. Example: A1 and A2 share key g1, B1 has key g2,
     * and only A2 has a price; A1 and A2 go to enrouteOrders and B1 to pickupOrders. An exception
     * while parsing leaves the lists partly filled and skips the repository writes and the
     * broadcast.
     */
    private fun handleActiveOrders(json: JSONObject) {
        try {
            val orders = json.optJSONObject("orders")
            if (orders == null) {
                Logger.w("$TAG: No orders object in message")
                return
            }

            val orderRepository = OrderRepository.getInstance(this)

            // Clear current lists
            pickupOrders.clear()
            enrouteOrders.clear()
            deliveredOrders.clear()

            // Track new order IDs
            val newOrderIds = mutableSetOf<String>()

            // Load price mapping for routing logic (orders in enroute WITH price → enrouteOrders, WITHOUT → pickupOrders)
            val pricesMap = billPriceRepository.getAllPrices()

            // ── ENROUTE + pickup routing ───────────────────────────────────────
            val enrouteArray = orders.optJSONArray("enroute")
            if (enrouteArray != null) {
                // Parse all enroute orders first, then group them
                // so we can apply price-lookup routing at group level.
                val allEnrouteOrders = mutableListOf<OrderData>()
                for (i in 0 until enrouteArray.length()) {
                    val orderJson = enrouteArray.getJSONObject(i)
                    val order = OrderData.fromJson(orderJson, OrderStatus.ENROUTE)
                    newOrderIds.add(order.uniqueId)
                    allEnrouteOrders.add(order)
                }

                // Group by groupKey
                val enrouteGroups = allEnrouteOrders.groupBy { it.groupKey }

                for ((_, groupOrders) in enrouteGroups) {
                    // A group moves to "enroute" only if at least one order in it has a price.
                    val groupHasPrice = groupOrders.any { pricesMap.containsKey(it.orderId) }
                    if (groupHasPrice) {
                        enrouteOrders.addAll(groupOrders)
                    } else {
                        // No price yet → entire group is still on the pickup sheet
                        pickupOrders.addAll(groupOrders)
                    }
                }
            }

            // Parse delivered orders
            val deliveredArray = orders.optJSONArray("delivered")
            if (deliveredArray != null) {
                for (i in 0 until deliveredArray.length()) {
                    val orderJson = deliveredArray.getJSONObject(i)
                    val order = OrderData.fromJson(orderJson, OrderStatus.DELIVERED)
                    newOrderIds.add(order.uniqueId)
                    deliveredOrders.add(order)
                }
            }

            // Check for new pickup orders (orders that weren't in previous set)
            val hasNewOrders = pickupOrders.any { it.uniqueId !in previousOrderIds }

            // Upsert orders (insert new and newly added orders, update existing)
            orderRepository.upsertOrders(pickupOrders, OrderStatus.PICKUP)
            // Remove stale orders that are no longer present
            val pickupIds = pickupOrders.map { it.orderId }.toSet()
            // Stale removal matches on orderId, while new-order detection above uses uniqueId.
            orderRepository.removeStaleOrders(pickupIds, OrderStatus.PICKUP)

            orderRepository.upsertOrders(enrouteOrders, OrderStatus.ENROUTE)
            // Enroute orders are not pruned here.

            orderRepository.upsertOrders(deliveredOrders, OrderStatus.DELIVERED)
            val deliveredIds = deliveredOrders.map { it.orderId }.toSet()
            orderRepository.removeStaleOrders(deliveredIds, OrderStatus.DELIVERED)

            // Update tracking set
            previousOrderIds.clear()
            previousOrderIds.addAll(newOrderIds)

            Logger.i("$TAG: Orders - Pickup: ${pickupOrders.size}, Enroute: ${enrouteOrders.size}, Delivered: ${deliveredOrders.size}")

            // Show notification for new pickup orders
            if (hasNewOrders) {
                // The count is all pickup orders, not only the new ones: a snapshot with three
                // pickup orders of which one is new shows 3.
                showNewOrderNotification(pickupOrders.size)
            }

            // Broadcast to update UI
            broadcastOrderUpdate()

        } catch (e: Exception) {
            Logger.e("$TAG: Error handling active orders", e)
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // LOCATION GPS
    // ═══════════════════════════════════════════════════════════════════════

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Double check permission before requesting location updates
        val fineLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)

        if (fineLocation != PackageManager.PERMISSION_GRANTED) {
            Logger.e("$TAG: Location permission not granted, cannot start location updates")
            return
        }

        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(1000L)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // handle new location points here
                result.lastLocation?.let { location ->
                    // 1. Update the global lastKnownLocation for real-time reference
                    lastKnownLocation = location
                    lastLocationString = "${location.latitude},${location.longitude}"

                    // 2. Store the location point into the currently active SQLite DB
                    locationDbManager.insertLocation(lastLocationString)
                }
            }
        }
        // The callback was assigned just above, so the non-null assertion holds, and the same
        // instance stays in the field for later removal.
        fusedLocationClient.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())
        Logger.i("$TAG: Location updates started")
    }

    /**
     * A second call does nothing because the field is null after the first.
     */
    private fun stopLocationUpdates() {
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
            Logger.i("$TAG: Location updates stopped")
        }
        locationCallback = null
    }

    // ═══════════════════════════════════════════════════════════════════════
    // LOCATION ALERT — checks if device location is still on
    // Called every 5 s from locationStatusRunnable
    // ═══════════════════════════════════════════════════════════════════════

    private fun checkLocationEnabled() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!isEnabled) {
            if (isLocationCurrentlyEnabled) {
                // State just flipped OFF
                isLocationCurrentlyEnabled = false
                Logger.w("$TAG: Location turned off by user")
            }
            // Notify on every tick while still off (pinned notification)
            sendLocationOffNotification()
        } else {
            if (!isLocationCurrentlyEnabled) {
                // State just flipped back ON
                isLocationCurrentlyEnabled = true
                Logger.i("$TAG: Location turned back on — restarting updates")
                cancelLocationOffNotification()
                // Restart GPS so we don't miss points until the next fix cycle.
                stopLocationUpdates()
                startLocationUpdates()
            }
        }
    }

    /**
     * Tapping opens the system location settings. Auto-cancel is off so the alert stays until a
     * check finds location on or onDestroy cancels it; FLAG_IMMUTABLE sets the mutability that
     * Android 12 and later demand for pending intents.
     */
    private fun sendLocationOffNotification() {
        val settingsIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        val intent = PendingIntent.getActivity(
            this, 0, settingsIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_LOCATION_ALERT)
            .setContentTitle("Location is OFF")
            .setContentText("Turn on location to continue delivery tracking.")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(intent)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .build()

        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID_LOCATION_OFF, notification)
    }

    private fun cancelLocationOffNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.cancel(NOTIFICATION_ID_LOCATION_OFF)
    }

    /**
     * Runs on the OkHttp thread when the server asks for a batch. tagActiveDb is given locId, and
     * a false result means a fallback row is needed; the last location is then written straight
     * into "locId.db" in locationDbManager.folder with the same locations table and pos format as
     * the callback. Example: loc_id 42, tagActiveDb returning false and a last location of
     * 12.5,77.6 leave 42.db with the single row "12.5,77.6".
     */
    private fun handleLocationRequest(locId: Long) {
        // Tag the active DB on disk. If it has real GPS points we're done.
        // If it's empty (startup first tick, no fix yet), inject last known
        // location so the batch is never blank.
        val hasRealPoints = locationDbManager.tagActiveDb(locId)
        if (!hasRealPoints) {
            val fallback = lastKnownLocation
            if (fallback != null) {
                Logger.w("$TAG: Tagged DB empty for loc_id=$locId – injecting last known location")
                try {
                    val taggedDb = SQLiteDatabase.openOrCreateDatabase(
                        locationDbManager.folder.resolve("$locId.db"), null
                    )
                    taggedDb.execSQL("CREATE TABLE IF NOT EXISTS locations (id INTEGER PRIMARY KEY AUTOINCREMENT, pos TEXT NOT NULL)")
                    val cv = ContentValues().apply {
                        put("pos", "${fallback.latitude},${fallback.longitude}")
                    }
                    taggedDb.insert("locations", null, cv)
                    taggedDb.close()
                } catch (e: Exception) {
                    Logger.e("$TAG: Failed to write fallback location for loc_id=$locId: ${e.message}")
                }
            } else {
                Logger.e("$TAG: No location data at all for loc_id=$locId – will send empty batch")
            }
        }

        Logger.i("$TAG: loc_id=$locId tagged. Tagged DBs on disk: ${locationDbManager.getTaggedLocIds()}")
        // drainQueue holds while another batch awaits its ACK, so this batch waits its turn on
        // disk.
        drainQueue()
    }

    // ── drainQueue ────────────────────────────────────────────────────────────
    // Called on: DB tagged, ACK received, reconnect.
    // Waits for any in-flight ACK before sending the next tagged DB.
    // Each DB image is deleted ONLY after its ACK is received.
    private fun drainQueue() {
        val ws = webSocket

        // isWebSocketConnected is checked as well because webSocket is assigned before the socket
        // has opened; onOpen drains once the connection is up.
        if (ws == null || !isWebSocketConnected) {
            Logger.w("$TAG: drainQueue – WebSocket not connected, will retry on reconnect")
            return
        }

        var shouldRecurse = false
        var shouldReconnectOnFailure = false

        // ── All queue state mutations stay inside the lock ────────────────
        synchronized(sendLock) {
            // Already waiting for an ACK — do not send the next one yet
            if (sentPendingAck.isNotEmpty()) {
                Logger.i("$TAG: drainQueue – waiting for ACK on loc_id=${sentPendingAck.first()}, holding")
                return
            }

            // Take the first tagged DB id
            val taggedIds = locationDbManager.getTaggedLocIds()
            val nextLocId = taggedIds.firstOrNull()

            if (nextLocId == null) {
                return
            }

            // Read positions — empty means the .db was already consumed/deleted
            val positions = locationDbManager.readPositions(nextLocId)

            if (positions.isEmpty()) {
                // 0-byte or vanished file — discard and try the next one
                Logger.w("$TAG: drainQueue – $nextLocId.db is empty/gone, cleaning up and retrying")
                locationDbManager.deleteTaggedDb(nextLocId)
                // Fall through to recurse after lock is released
                shouldRecurse = true
            } else {
                // Send the batch
                val posArray = JSONArray().apply { positions.forEach { put(it) } }
                val json = JSONObject().apply {
                    put("type", "loc")
                    put("loc_id", nextLocId)
                    put("pos", posArray)
                }
                val sent = ws.send(json.toString())
                if (sent) {
                    sentPendingAck.add(nextLocId)
                    Logger.i("$TAG: drainQueue – sent loc_id=$nextLocId (${positions.size} pts), awaiting ACK")
                } else {
                    Logger.w("$TAG: drainQueue – WS send failed for loc_id=$nextLocId, closing to force reconnect")
                    shouldReconnectOnFailure = true
                }
            }
        } // ── lock released here ────────────────────────────────────────────

        // ── Follow-up work runs OUTSIDE the lock ─────────────────────────
        if (shouldRecurse) {
            // Recursing only after the lock is released keeps sendLock from being held across
            // calls; each pass has deleted the empty id it found before recursing.
            drainQueue()
        }
        if (shouldReconnectOnFailure) {
            // Tear down the socket and reconnect on the main thread.
            isWebSocketConnected = false
            // The teardown is posted to the main looper like the other reconnect paths; the socket
            // is cancelled directly and isConnecting cleared so the connect that scheduleReconnect
            // posts is not turned away.
            Handler(Looper.getMainLooper()).post {
                webSocket?.cancel()
                webSocket = null
                synchronized(connectionLock) { isConnecting = false }
                scheduleReconnect()
            }
        }
    }

    // ── handleLocationAck ─────────────────────────────────────────────────────
    // Server confirmed the batch was saved. Delete that specific .db file,
    // then automatically drain the next queued .db.
    private fun handleLocationAck(locId: Long) {
        synchronized(sendLock) {
            sentPendingAck.remove(locId)
        }
        locationDbManager.deleteTaggedDb(locId)
        drainQueue()
    }

    // Handle token refresh (server sends new tokens)
    private fun handleTokenRefresh(jsonMessage: JSONObject) {
        try {
            if (!jsonMessage.has("tokens")) {
                Logger.e("$TAG: Refresh message missing 'tokens' field")
                return
            }

            val tokens = jsonMessage.getJSONObject("tokens")
            val refreshToken = tokens.optString("refresh", null)
            val accessToken = tokens.optString("access", null)

            if (refreshToken == null) {
                Logger.e("$TAG: Refresh message missing 'refresh' token")
                return
            }

            // Store NEW tokens
            PrefsManager.setRefreshToken(refreshToken)
            if (accessToken != null) {
                PrefsManager.setAccessToken(accessToken)
            }

            Logger.i("$TAG: Tokens updated successfully from server")

            // Send acknowledgment back to server
            val currentWebSocket = webSocket
            if (currentWebSocket != null && isWebSocketConnected) {
                val refreshAck = JSONObject().apply {
                    put("type", "refresh")
                    put("token", refreshToken) // Send the new token back for confirmation
                }
                val sent = currentWebSocket.send(refreshAck.toString())
                if (sent) {
                    Logger.i("$TAG: Sent token refresh acknowledgment to server")
                } else {
                    Logger.w("$TAG: Failed to send token refresh acknowledgment")
                }
            } else {
                Logger.w("$TAG: Cannot send token refresh ack - WebSocket not connected")
            }

        } catch (e: Exception) {
            Logger.e("$TAG: Error handling token refresh: ${e.message}", e)
        }
    }

    // Handle "expired" message from server - refresh and send to server
    private fun refreshTokenAndSendToServer() {
        // Prevent multiple simultaneous refresh requests
        synchronized(refreshLock) {
            if (isRefreshing) {
                Logger.i("$TAG: Token refresh already in progress, skipping duplicate request")
                return
            }
            isRefreshing = true
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val refreshToken = PrefsManager.getRefreshToken()

                if (refreshToken.isNullOrBlank()) {
                    Logger.e("$TAG: No refresh token available - logging out")
                    synchronized(refreshLock) {
                        isRefreshing = false
                    }
                    performLogout()
                    return@launch
                }

                val json = JSONObject().apply {
                    put("refresh", refreshToken)
                }

                val requestBody = json.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("https://server.example/apk-token/refresh")
                    .post(requestBody)
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("X-Website-Request", "true")
                    .addHeader("Content-Type", "application/json")
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string()

                    Logger.i("$TAG: Token refresh (expired) response code: ${response.code}")
                    Logger.d("$TAG: Token refresh (expired) response received")

                    if (response.isSuccessful && responseBody != null) {
                        val responseJson = JSONObject(responseBody)
                        val newRefreshToken = responseJson.getString("refresh")
                        val newAccessToken = responseJson.optString("access", null)

                        PrefsManager.setRefreshToken(newRefreshToken)
                        if (newAccessToken != null) {
                            PrefsManager.setAccessToken(newAccessToken)
                        }

                        Logger.i("$TAG: Token refreshed successfully via API")
                        tokenRefreshRetryCount = 0

                        Handler(Looper.getMainLooper()).post {
                            val currentWebSocket = webSocket
                            if (currentWebSocket != null && isWebSocketConnected) {
                                try {
                                    val refreshMessage = JSONObject().apply {
                                        put("type", "refresh")
                                        put("token", newRefreshToken)
                                    }
                                    val sent = currentWebSocket.send(refreshMessage.toString())

                                    if (sent) {
                                        Logger.i("$TAG: Sent new token to server after expired message")
                                    } else {
                                        Logger.w("$TAG: Failed to send token to server - reconnecting")
                                        currentWebSocket.close(1000, "Failed to send refresh")
                                        webSocket = null
                                        isWebSocketConnected = false
                                        connectWebSocket()
                                    }
                                } catch (e: Exception) {
                                    Logger.e("$TAG: Error sending token to server: ${e.message}")
                                    currentWebSocket.close(1000, "Token send error")
                                    webSocket = null
                                    isWebSocketConnected = false
                                    connectWebSocket()
                                }
                            } else {
                                Logger.w("$TAG: WebSocket not connected - reconnecting with new token")
                                connectWebSocket()
                            }
                            // Cleared only here, after the main-thread work, so a second expired
                            // message that arrives meanwhile is dropped instead of starting
                            // another refresh.
                            synchronized(refreshLock) {
                                isRefreshing = false
                            }
                        }
                    } else {
                        Logger.e("$TAG: Token refresh API failed with code: ${response.code}")
                        if (response.code != 401) {
                            synchronized(refreshLock) {
                                isRefreshing = false
                            }
                            Handler(Looper.getMainLooper()).post {
                                webSocket?.close(1000, "Token refresh failed")
                                webSocket = null
                                isWebSocketConnected = false
                            }
                        } else {
                            Logger.e("$TAG: Refresh token is invalid/expired (401), logging out...")
                            synchronized(refreshLock) {
                                isRefreshing = false
                            }
                            performLogout()
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e("$TAG: Error in expired token refresh: ${e.message}")
                synchronized(refreshLock) {
                    isRefreshing = false
                }
                Handler(Looper.getMainLooper()).post {
                    webSocket?.close(1000, "Token refresh error")
                    webSocket = null
                    isWebSocketConnected = false
                }
            }
        }
    }


    // Refresh token and reconnect with retry logic and duplicate prevention
    private fun refreshTokenAndReconnect() {
        // Prevent multiple simultaneous refresh requests
        synchronized(refreshLock) {
            if (isRefreshing) {
                Logger.i("$TAG: Token refresh already in progress, skipping duplicate request")
                return
            }
            isRefreshing = true
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val refreshToken = PrefsManager.getRefreshToken()

                if (refreshToken.isNullOrBlank()) {
                    Logger.e("$TAG: No refresh token available - logging out")
                    synchronized(refreshLock) {
                        isRefreshing = false
                    }
                    performLogout()
                    return@launch
                }

                val json = JSONObject().apply {
                    put("refresh", refreshToken)
                }

                val requestBody = json.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("https://server.example/apk-token/refresh")
                    .post(requestBody)
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("X-Website-Request", "true")
                    .addHeader("Content-Type", "application/json")
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string()

                    Logger.i("$TAG: Token refresh response code: ${response.code}")
                    Logger.d("$TAG: Token refresh response received")

                    if (response.isSuccessful && responseBody != null) {
                        val responseJson = JSONObject(responseBody)
                        val newRefreshToken = responseJson.getString("refresh")
                        val newAccessToken = responseJson.optString("access", null)

                        PrefsManager.setRefreshToken(newRefreshToken)
                        if (newAccessToken != null) {
                            PrefsManager.setAccessToken(newAccessToken)
                        }

                        Logger.i("$TAG: Token refreshed successfully - reconnecting WebSocket")
                        tokenRefreshRetryCount = 0

                        Handler(Looper.getMainLooper()).post {
                            webSocket?.close(1000, "Token refreshed")
                            webSocket = null
                            isWebSocketConnected = false

                            Handler(Looper.getMainLooper()).postDelayed({
                                connectWebSocket()
                                synchronized(refreshLock) {
                                    isRefreshing = false
                                }
                            }, 1000)
                        }
                    } else {
                        Logger.e("$TAG: Token refresh failed with code: ${response.code}")

                        if (response.code == 401) {
                            Logger.e("$TAG: Refresh token is invalid or expired - logging out")
                            tokenRefreshRetryCount = 0
                            synchronized(refreshLock) {
                                isRefreshing = false
                            }
                            performLogout()
                        } else {
                            tokenRefreshRetryCount++

                            if (tokenRefreshRetryCount < maxTokenRefreshRetries) {
                                Logger.w("$TAG: Token refresh failed (attempt $tokenRefreshRetryCount/$maxTokenRefreshRetries), will retry...")
                                synchronized(refreshLock) {
                                    isRefreshing = false  // Allow retry
                                }
                                scheduleTokenRefreshRetry()
                            } else {
                                Logger.e("$TAG: Token refresh failed after $maxTokenRefreshRetries attempts")
                                tokenRefreshRetryCount = 0
                                synchronized(refreshLock) {
                                    isRefreshing = false
                                }
                                Handler(Looper.getMainLooper()).post {
                                    webSocket?.close(1000, "Token refresh failed permanently")
                                    webSocket = null
                                    isWebSocketConnected = false
                                    scheduleReconnect()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e("$TAG: Error refreshing token: ${e.message}")

                tokenRefreshRetryCount++

                if (tokenRefreshRetryCount < maxTokenRefreshRetries) {
                    Logger.w("$TAG: Token refresh error (attempt $tokenRefreshRetryCount/$maxTokenRefreshRetries), will retry...")
                    synchronized(refreshLock) {
                        isRefreshing = false
                    }
                    scheduleTokenRefreshRetry()
                } else {
                    Logger.e("$TAG: Token refresh error after $maxTokenRefreshRetries attempts - will retry later")
                    tokenRefreshRetryCount = 0
                    synchronized(refreshLock) {
                        isRefreshing = false
                    }
                    Handler(Looper.getMainLooper()).post {
                        webSocket?.close(1000, "Token refresh error")
                        webSocket = null
                        isWebSocketConnected = false
                        // Schedule reconnection
                        scheduleReconnect()
                    }
                }
            }
        }
    }

    // Schedule retry for token refresh with delay
    private fun scheduleTokenRefreshRetry() {
        Logger.w("$TAG: Scheduling token refresh retry in ${tokenRefreshRetryDelay / 1000}s...")
        updateServiceNotification("Token refresh failed - Retrying...")

        Handler(Looper.getMainLooper()).postDelayed({
            refreshTokenAndReconnect()
        }, tokenRefreshRetryDelay)
    }

    // Perform logout and clear all data
    private fun performLogout() {
        Handler(Looper.getMainLooper()).post {
            Logger.w("$TAG: Logging out and clearing data...")

            isManualClose = true

            // Send critical notification to user
            sendLoginRequiredNotification("Your session has ended. Please login again.")

            // Clear all preferences
            PrefsManager.clearAll()

            // Broadcast FORCE_LOGOUT so the UI can react to the logout
            val logoutIntent = Intent("FORCE_LOGOUT")
            LocalBroadcastManager.getInstance(this).sendBroadcast(logoutIntent)

            // Stop the service
            stopSelf()
        }
    }

    /**
     * Called from the listener thread; LocalBroadcastManager hands the intent to registered
     * receivers on the main thread.
     */
    private fun broadcastOrderUpdate() {
        // Just broadcast that the stored order data changed
        val intent = Intent(ACTION_ORDER_DATA_CHANGED)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Logger.i("$TAG: Order data changed broadcast sent")
    }

    // Convert an OrderData back to a JSON string.
    // Nullable fields fall back to "" or 0 so no JSON value is null.
    private fun serializeOrder(order: OrderData): String {
        return JSONObject().apply {
            put("jsbill_id", order.orderId)
            put("timestamp", order.orderTimestamp)
            put("customer_name", order.customerName)
            put("customer_phone", order.customerPhone)
            put("customer_phone_code", order.customerPhoneCode)
            put("customer_address", order.customerAddress)
            put("customer_region_id", order.customerRegionId)
            put("customer_region", order.customerRegionName)
            put("outlet_id", order.outletId)
            put("outlet_name", order.outletName)
            put("outlet_location", order.outletLocation)
            put("outlet_address", order.outletAddress ?: "")
            put("price", order.totalAmount)
            put("packing_charge", order.packingCharge)
            put("delivery_charge", order.deliveryCharge)
            put("discount", order.discount)
            put("discount_val", order.discountVal)
            put("grand_total", order.grandTotal)
            put("pay_mode", order.paymentMode)
            // The enum name is lowercased, so OrderStatus.DELIVERED is written as "delivered".
            put("status", order.orderStatus.name.lowercase())
            put("delivery_executive_id", order.deliveryBoyId ?: 0)       // ← 0 instead of null
            put("delivery_executive_name", order.deliveryBoyName ?: "")   // ← "" instead of null
            put("delivery_executive_contact", order.deliveryBoyContact ?: "") // ← "" instead of null
            put("bill_note", order.notes ?: "")                // ← "" instead of null
            put("quantity", order.quantity)
            put("pay_timestamp", order.payTimestamp)
            put("otp", order.otp)

            // Each bill item becomes one object in input order; the item's discount field is
            // written under the key discount_val, the same key used for the order-level
            // discountVal.
            val billItemsArray = JSONArray().apply {
                for (item in order.billItems) {
                    put(JSONObject().apply {
                        put("menu_item_id", item.menuItemId)
                        put("bill_item_name", item.billItemName)
                        put("menu_item_name", item.menuItemName)
                        put("menu_item_type", item.menuItemType)
                        put("quantity", item.quantity)
                        put("price", item.price)
                        put("packing_charge", item.packingCharge)
                        put("discount_val", item.discount)
                        put("bill_item_note", item.billItemNote)
                    })
                }
            }
            put("bill_items", billItemsArray)
        }.toString()
    }

    /**
     * Creates all four channels in one call on API 26 and later, where channels are required.
     * Creating a channel that already exists keeps the user's importance and sound choices, so
     * running this on every onCreate only refreshes names and descriptions.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)

            val serviceChannel = NotificationChannel(
                CHANNEL_SERVICE,
                "Delivery Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows when delivery service is running"
                setShowBadge(false)
            }

            val ordersChannel = NotificationChannel(
                CHANNEL_ORDERS,
                "New Orders",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for new delivery orders"
                enableVibration(true)
                enableLights(true)
            }

            val loginChannel = NotificationChannel(
                CHANNEL_LOGIN,
                "Login Required",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts when login is required"
                enableVibration(true)
                enableLights(true)
            }

            val locationAlertChannel = NotificationChannel(
                CHANNEL_LOCATION_ALERT,
                "Location Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts when device location is turned off"
                enableVibration(true)
                enableLights(true)
            }

            notificationManager.createNotificationChannels(
                listOf(serviceChannel, ordersChannel, loginChannel, locationAlertChannel)
            )
        }
    }


    /**
     * The first foreground notification, posted by startForeground; its text matches the state
     * after a successful open, and tapping it opens MainActivity.
     */
    private fun createServiceNotification(): Notification {
        val intent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setContentTitle("Delivery Boy")
            .setContentText("Online - Waiting for orders")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(intent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Reposts under NOTIFICATION_ID_SERVICE, replacing the foreground notification in place while
     * the service stays in the foreground.
     */
    private fun updateServiceNotification(text: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setContentTitle("Delivery Boy")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID_SERVICE, notification)
    }

    /**
     * One fixed ID is used, so each new-order alert replaces the previous one instead of stacking.
     */
    private fun showNewOrderNotification(count: Int) {
        val intent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ORDERS)
            .setContentTitle("New Order!")
            .setContentText("You have $count order(s) to pickup")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID_NEW_ORDER, notification)
    }

    /**
     * NEW_TASK with CLEAR_TASK opens the login screen as the only activity in a fresh task. The
     * fixed ID 9999 means the outage warning and the logout message replace each other.
     */
    private fun sendLoginRequiredNotification(message: String) {
        val intent = PendingIntent.getActivity(
            this, 0,
            Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_LOGIN)
            .setContentTitle("LOGIN REQUIRED")
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(9999, notification)
    }

    // Schedule a restart of the service after it's destroyed (but only if user is logged in)
    private fun scheduleRestart() {
        try {
            // IMPORTANT: Only schedule restart if user is still logged in
            if (!PrefsManager.isLoggedIn() || PrefsManager.getRefreshToken().isNullOrBlank()) {
                Logger.i("$TAG: User not logged in, skipping service restart")
                return
            }

            val restartIntent = Intent(applicationContext, WebSocketService::class.java)
            val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getService(
                applicationContext,
                1,
                restartIntent,
                flags
            )

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val restartTime = System.currentTimeMillis() + 1000

            // Use setExactAndAllowWhileIdle for immediate restart
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                restartTime,
                pendingIntent
            )

            Logger.i("$TAG: Service restart scheduled")
        } catch (e: Exception) {
            Logger.e("$TAG: Error scheduling service restart: ${e.message}", e)
            // Even if scheduling fails, we don't crash - just log the error
        }
    }

    /**
     * The first tick runs immediately, then every 10 s on an IO coroutine; the scope is not tied
     * to the service, so cancelling deliverySyncJob in onDestroy is what ends it. Each tick sends
     * every unsynced event at once, and events left unsynced by a failure are picked up again on
     * the next tick.
     */
    private fun startDeliverySyncLoop() {
        Logger.i("$TAG: Delivery sync loop started")
        deliverySyncJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                val unsynced = deliveryRepository.getUnsyncedEvents()
                if (unsynced.isNotEmpty()) {
                    Logger.i("$TAG: Delivery sync loop firing /close_delivery_order for ${unsynced.size} event(s): ids=${unsynced.map { it.first }}")
                    syncDeliveryEvents(unsynced)
                } else {
                    Logger.i("$TAG: Delivery sync loop tick — no unsynced events")
                }
                delay(10_000)
            }
        }
    }

    /**
     * Same schedule as the delivery loop, for pickup events, and ended by cancelling
     * pickupSyncJob.
     */
    private fun startPickupSyncLoop() {
        Logger.i("$TAG: Pickup sync loop started")
        pickupSyncJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                val unsynced = pickupRepository.getUnsyncedEvents()
                if (unsynced.isNotEmpty()) {
                    Logger.i("$TAG: Pickup sync loop firing /pickup_delivery_order for ${unsynced.size} event(s): ids=${unsynced.map { it.first }}")
                    syncPickupEvents(unsynced)
                } else {
                    Logger.i("$TAG: Pickup sync loop tick — no unsynced events")
                }
                delay(10_000)
            }
        }
    }

    /**
     * syncInProgress is a flag held by DeliveryRepository rather than this instance, so
     * compareAndSet lets only one send run and finally always releases it. Example: events (12,
     * t1, "12.5,77.6") and (15, t2, loc) are posted as one multipart part named json holding
     * {"orders":[{"jsbill_id":12,...},{"jsbill_id":15,...}]}. On success both are marked synced
     * and their bill prices deleted; a 401 starts one refresh unless one is running, and the
     * events wait for the next tick.
     */
    private fun syncDeliveryEvents(events: List<Triple<Int, String, String>>) {
        // Skip if WorkManager path or another loop tick is already syncing these.
        if (!DeliveryRepository.syncInProgress.compareAndSet(false, true)) {
            Logger.i("$TAG: Delivery sync already in progress (WorkManager), skipping loop tick")
            return
        }
        val eventIds = events.map { it.first }
        try {
            val json = JSONObject().apply {
                put("orders", JSONArray().apply {
                    events.forEach { (id, timestamp, location) ->
                        put(JSONObject().apply {
                            put("jsbill_id", id)
                            put("timestamp", timestamp)
                            put("location", location)
                        })
                    }
                })
            }
            val jsonPart = MultipartBody.Part.createFormData(
                "json", "items.json",
                json.toString().toRequestBody("application/json".toMediaType())
            )
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(jsonPart)
                .build()
            val request = Request.Builder()
                .url("https://server.example/close_delivery_order")
                .post(multipart)
                .addHeader("Authorization", "Bearer ${PrefsManager.getAccessToken()}")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("X-Website-Request", "true")
                .build()
            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    deliveryRepository.markEventsSynced(eventIds)
                    billPriceRepository.deletePrices(eventIds)   // price mapping no longer needed
                    Logger.i("$TAG: Delivery sync OK – ids=$eventIds marked synced, price mappings removed")
                } else if (response.code == 401) {
                    Logger.w("$TAG: Delivery sync got 401 – access token expired, triggering refresh (will retry next tick)")
                    // Refresh and reconnect the WebSocket. The next 10 s loop tick will automatically
                    // retry syncDeliveryEvents with the new token.
                    synchronized(refreshLock) {
                        // refreshTokenAndReconnect takes refreshLock again inside; the reentrant
                        // monitor lets that nest, and its own flag check repeats this one.
                        if (!isRefreshing) refreshTokenAndReconnect()
                    }
                } else {
                    Logger.w("$TAG: Delivery sync failed – ids=$eventIds, HTTP ${response.code}, will retry in 10 s")
                }
            }
        } catch (e: Exception) {
            Logger.e("$TAG: Delivery sync error – ids=$eventIds: ${e.message}, will retry in 10 s")
        } finally {
            DeliveryRepository.syncInProgress.set(false)
        }
    }

    /**
     * Mirrors syncDeliveryEvents with pairs of id and timestamp and PickupRepository's own
     * in-progress flag. Bill prices stay because handleActiveOrders uses them to keep priced
     * groups on the enroute list; they are deleted only once delivery sync succeeds.
     */
    private fun syncPickupEvents(events: List<Pair<Int, String>>) {
        // Skip if WorkManager path or another loop tick is already syncing these.
        if (!PickupRepository.syncInProgress.compareAndSet(false, true)) {
            Logger.i("$TAG: Pickup sync already in progress (WorkManager), skipping loop tick")
            return
        }
        val eventIds = events.map { it.first }
        try {
            val json = JSONObject().apply {
                put("orders", JSONArray().apply {
                    events.forEach { (id, timestamp) ->
                        put(JSONObject().apply {
                            put("jsbill_id", id)
                            put("timestamp", timestamp)
                        })
                    }
                })
            }
            val jsonPart = MultipartBody.Part.createFormData(
                "json", "items.json",
                json.toString().toRequestBody("application/json".toMediaType())
            )
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(jsonPart)
                .build()
            val request = Request.Builder()
                .url("https://server.example/pickup_delivery_order")
                .post(multipart)
                .addHeader("Authorization", "Bearer ${PrefsManager.getAccessToken()}")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("X-Website-Request", "true")
                .build()
            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    pickupRepository.markEventsSynced(eventIds)
                    // price mapping is kept
                    Logger.i("$TAG: Pickup sync OK – ids=$eventIds marked synced")
                } else if (response.code == 401) {
                    Logger.w("$TAG: Pickup sync got 401 – access token expired, triggering refresh (will retry next tick)")
                    // Refresh and reconnect the WebSocket. The next 10 s loop tick will automatically
                    // retry syncPickupEvents with the new token.
                    synchronized(refreshLock) {
                        if (!isRefreshing) refreshTokenAndReconnect()
                    }
                } else {
                    Logger.w("$TAG: Pickup sync failed – ids=$eventIds, HTTP ${response.code}, will retry in 10 s")
                }
            }
        } catch (e: Exception) {
            Logger.e("$TAG: Pickup sync error – ids=$eventIds: ${e.message}, will retry in 10 s")
        } finally {
            PickupRepository.syncInProgress.set(false)
        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off so the socket, timers and sync
     * loops continue. It is acquired without a timeout and held until releaseWakeLock runs in
     * onDestroy.
     */
    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "DeliveryBoyApp::WebSocketWakeLock"
        )
        wakeLock?.acquire()
    }

    /**
     * isHeld is checked first because releasing a wake lock that is not held throws.
     */
    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        wakeLock = null
    }
}
