/*
 * Tests the OTP screen against DeliveryServer through ServerTest, which starts the server with the
 * PHONE partner registered before each test. sentOtp drives the login screen so the server issues
 * a real code, then reads that code from the server's outbox. verify opens the OTP screen for
 * PHONE, types a code and taps verify. The outcomes are read from the next started activity, from
 * the error views and from the login state PrefsManager stores.
 */
package com.example.deliveryboyapplication

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.example.deliveryboyapplication.util.PrefsManager
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtpVerificationActivityTest : ServerTest() {

    private fun verify(otp: String): OtpVerificationActivity {
        val intent = Intent(app, OtpVerificationActivity::class.java).putExtra("extra_phone_number", PHONE)
        val activity = Robolectric.buildActivity(OtpVerificationActivity::class.java, intent).setup().get()
        activity.findViewById<TextInputEditText>(R.id.etOtpInput).setText(otp)
        activity.findViewById<View>(R.id.btnVerifyOtp).performClick()
        return activity
    }

    private fun sentOtp(): String {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.etPhoneNumber).setText(PHONE)
        activity.findViewById<View>(R.id.btnSendOtp).performClick()
        // Waiting until the login screen starts its next screen ensures the send request has
        // completed before the outbox is read. getValue throws if no code was stored for PHONE.
        waitUntil("OTP screen") { shadowOf(activity).nextStartedActivity != null }
        return server.outbox.getValue(PHONE)
    }

    @Test
    fun theSentOtpLogsThePartnerIn() {
        val activity = verify(sentOtp())
        // Peeking leaves the intent in the queue, so the next line can still take it with
        // nextStartedActivity.
        waitUntil("waiting screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(WaitingForOrdersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(true, PrefsManager.isLoggedIn() && PrefsManager.hasValidTokens())
    }

    @Test
    fun aWrongOtpShowsTheServersMessageAndStoresNothing() {
        val otp = sentOtp()
        // Picks a six-digit code that differs from the sent one: 222222 if the sent code is
        // 111111, otherwise 111111.
        val activity = verify(if (otp == "111111") "222222" else "111111")
        val error = activity.findViewById<TextView>(R.id.tvError)
        waitUntil("error") { error.visibility == View.VISIBLE }
        assertEquals("Invalid OTP", error.text.toString())
        assertFalse(PrefsManager.isLoggedIn())
        assertNull(PrefsManager.getRefreshToken())
    }

    @Test
    fun aShortOtpShowsAnErrorWithoutARequest() {
        // Three digits are expected to be refused on the screen itself. The progress bar staying
        // GONE shows that no request was started.
        val activity = verify("123")
        assertEquals("Enter the 6-digit OTP", activity.findViewById<TextInputEditText>(R.id.etOtpInput).error.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }
}
