/*
 * Robolectric tests that drive LoginActivity through its phone field and send button against the
 * server provided by ServerTest. They check that a valid number reaches the OTP screen and that
 * bad input is stopped before any request. They also check that a server error is shown and that a
 * logged-in user with tokens skips the login screen. Network replies arrive asynchronously, so
 * tests that wait on them poll with waitUntil.
 */
package com.example.deliveryboyapplication

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : ServerTest() {

    /**
     * setup() takes the activity through create, start and resume. The click only enqueues the
     * request, so callers wait for its effect themselves.
     */
    private fun sendOtp(number: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.etPhoneNumber).setText(number)
        activity.findViewById<View>(R.id.btnSendOtp).performClick()
        return activity
    }

    @Test
    fun knownNumberGetsAnOtpAndOpensTheOtpScreen() {
        val activity = sendOtp(PHONE)
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        waitUntil("OTP screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OtpVerificationActivity::class.java.name, next.component?.className)
        assertEquals(PHONE, next.getStringExtra("extra_phone_number"))
        assertTrue(server.outbox.containsKey(PHONE))
    }

    @Test
    fun emptyAndShortNumbersShowTheFieldErrorAndSendNothing() {
        // Covers the empty number and a 5-digit one. Each must show its own field error and start
        // no screen.
        for ((number, error) in listOf("" to "Phone number is required", "98765" to "Enter a valid 10-digit phone number")) {
            val activity = sendOtp(number)
            assertEquals(error, activity.findViewById<TextInputEditText>(R.id.etPhoneNumber).error.toString())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        // Checked after both cases: neither number reached the server.
        assertTrue(server.outbox.isEmpty())
    }

    @Test
    fun unknownNumberShowsTheServersMessage() {
        // A number the server does not know, whose error message must be shown as sent.
        val activity = sendOtp("9000000000")
        val error = activity.findViewById<TextView>(R.id.tvError)
        waitUntil("error") { error.visibility == View.VISIBLE }
        assertEquals("This number is not registered", error.text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun returningUserGoesStraightToTheWaitingScreen() {
        // With tokens stored, LoginActivity forwards and finishes during setup, with no network
        // call.
        logIn()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(WaitingForOrdersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginWithoutTokensStaysOnTheLoginScreen() {
        // Only the flag is set, with no tokens, so the user must stay on the login screen.
        com.example.deliveryboyapplication.util.PrefsManager.setLoggedIn(true)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(false, activity.isFinishing)
    }
}
