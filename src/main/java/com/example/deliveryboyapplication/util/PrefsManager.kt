package com.example.deliveryboyapplication.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Login state and the two tokens, kept in SharedPreferences. init must run before any other call.
 */
object PrefsManager {

    private const val PREFS_NAME = "delivery_boy_prefs"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The application context is used so this object never holds on to an Activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_LOGGED_IN, false)

    /**
     * apply writes to disk later, but the new value can be read at once.
     */
    fun setLoggedIn(loggedIn: Boolean) = prefs.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply()

    // Both tokens are needed: the refresh token opens the socket, the access token signs the syncs.
    fun hasValidTokens(): Boolean = !getAccessToken().isNullOrBlank() && !getRefreshToken().isNullOrBlank()

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    fun setRefreshToken(token: String) = prefs.edit().putString(KEY_REFRESH_TOKEN, token).apply()

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun setAccessToken(token: String) = prefs.edit().putString(KEY_ACCESS_TOKEN, token).apply()

    /**
     * Removes the logged-in flag and both tokens in one edit.
     */
    fun clearAll() = prefs.edit().clear().apply()
}
