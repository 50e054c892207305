/*
 * Tests WaitingForOrdersActivity with ServerTest's server. Robolectric only records service start
 * requests, so runService creates WebSocketService by hand. The first test logs in, connects the
 * socket and has the server assign an order, then expects MainActivity to open and the screen to
 * finish. The second sends the FORCE_LOGOUT local broadcast and expects LoginActivity with
 * CLEAR_TASK.
 */
package com.example.deliveryboyapplication

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.deliveryboyapplication.service.WebSocketService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaitingForOrdersActivityTest : ServerTest() {

    @Test
    fun itStartsTheServiceAndOpensMainWhenAnOrderArrives() {
        logIn()
        val activity = Robolectric.buildActivity(WaitingForOrdersActivity::class.java).setup().get()
        // Peeking leaves the recorded start request in place for runService, which checks that it
        // names WebSocketService.
        assertEquals(WebSocketService::class.java.name, shadowOf(app).peekNextStartedService().component?.className)
        runService()
        waitUntil("connection") { connected() }
        // The connection alone must not open another screen; only an assigned order does.
        assertNull(shadowOf(activity).nextStartedActivity)
        server.assign(PHONE, order(1))
        waitUntil("main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forceLogoutReturnsToLogin() {
        val activity = Robolectric.buildActivity(WaitingForOrdersActivity::class.java).setup().get()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("FORCE_LOGOUT"))
        waitUntil("login screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Masking with the flag checks only that CLEAR_TASK is set, whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
