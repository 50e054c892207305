/*
 * Handles phone-number sign-in. On launch it goes straight to the waiting-for-orders screen when
 * stored login state and tokens are both valid. Otherwise it asks for location, SMS and (on
 * Android 13+) notification permissions and waits for a phone number. A valid number is posted as
 * JSON to the login endpoint on OkHttp's worker thread. The callback switches back to the UI
 * thread to clear the loading state, then either opens OTP verification with the number or shows
 * an error.
 */
package com.example.deliveryboyapplication

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.deliveryboyapplication.databinding.ActivityLoginBinding
import com.example.deliveryboyapplication.util.Logger
import com.example.deliveryboyapplication.util.PrefsManager
import com.example.deliveryboyapplication.util.UpdateChecker
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view access; the click listener and network callbacks depend
     * on it being set.
     */
    private lateinit var binding: ActivityLoginBinding
    private val client = OkHttpClient()

    companion object {
        private const val REQUEST_PERMISSIONS = 1001
    }

    override fun onResume() {
        super.onResume()
        // Paired with stop() in onPause, so UpdateChecker is active only while this screen is
        // resumed.
        UpdateChecker.start(this)
    }

    override fun onPause() {
        super.onPause()
        UpdateChecker.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before the isLoggedIn/hasValidTokens checks below, which read from
        // PrefsManager.
        PrefsManager.init(this)

        // Both must hold; a logged-in flag with invalid tokens falls through to the login form.
        // The early return skips the permission prompt and listener setup because this activity is
        // finishing.
        if (PrefsManager.isLoggedIn() && PrefsManager.hasValidTokens()) {
            Logger.i("LoginActivity: Already logged in, navigating to main")
            navigateToWaiting()
            return
        }

        requestAllPermissions()

        setupClickListeners()
    }

    /**
     * Drops permissions already granted and asks for the rest in one dialog, so repeat launches
     * only prompt for what is still missing and nothing is requested when all are granted.
     */
    private fun requestAllPermissions() {
        val permissions = mutableListOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.RECEIVE_SMS
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is added
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        val needed = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                needed.toTypedArray(),
                REQUEST_PERMISSIONS
            )
        }
    }

    private fun setupClickListeners() {
        binding.btnSendOtp.setOnClickListener {
            // Trimmed first, so " 9876543210 " is checked and sent as "9876543210"; the checks
            // below look at length only.
            val phoneNumber = binding.etPhoneNumber.text.toString().trim()
            if (phoneNumber.isEmpty()) {
                binding.etPhoneNumber.error = "Phone number is required"
                return@setOnClickListener
            }
            if (phoneNumber.length != 10) {
                binding.etPhoneNumber.error = "Enter a valid 10-digit phone number"
                return@setOnClickListener
            }
            sendOtp(phoneNumber)
        }
    }

    /**
     * Disables input and clears any old error, then posts {"username": phoneNumber}
     * asynchronously. Every view change in the callbacks goes through runOnUiThread because OkHttp
     * calls them on a worker thread.
     */
    private fun sendOtp(phoneNumber: String) {
        showLoading(true)
        hideError()
        Logger.i("LoginActivity: Sending OTP to: $phoneNumber")

        val json = JSONObject()
        json.put("username", phoneNumber)

        val requestBody = json.toString().toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("https://main.delivery-backend.example/dex_login")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Requested-With", "XMLHttpRequest")
            .addHeader("X-Website-Request", "true")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("LoginActivity: Send OTP failed", e)
                runOnUiThread {
                    showLoading(false)
                    showError("Network error. Please check your connection.")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A response body can be consumed only once, so it is read into a string here, on
                // the worker thread, before switching threads.
                val responseBody = response.body?.string()
                Logger.i("LoginActivity: Send OTP response code: ${response.code}")
                Logger.d("LoginActivity: Send OTP response: $responseBody")

                runOnUiThread {
                    showLoading(false)
                    if (response.isSuccessful && responseBody != null) {
                        try {
                            val jsonResponse = JSONObject(responseBody)
                            // A missing success field defaults to true, so a 2xx reply such as {}
                            // still moves on to OTP entry; only an explicit false shows the server
                            // message.
                            if (jsonResponse.optBoolean("success", true)) {
                                navigateToOtpVerification(phoneNumber)
                            } else {
                                val message = jsonResponse.optString("message", "Failed to send OTP")
                                showError(message)
                            }
                        } catch (e: Exception) {
                            // A 2xx body that is not valid JSON is also treated as sent and opens
                            // OTP verification.
                            Logger.e("LoginActivity: Error parsing response", e)
                            navigateToOtpVerification(phoneNumber)
                        }
                    } else {
                        // Kept only when the error body is not JSON. A null body parses as {} and
                        // yields "Failed to send OTP" from optString, while plain text makes
                        // JSONObject throw and leaves this message.
                        var errorMessage = "Failed to send OTP. Please try again."
                        try {
                            val errorJson = JSONObject(responseBody ?: "{}")
                            errorMessage = errorJson.optString("message", "Failed to send OTP")
                        } catch (e: Exception) { /* ignore */ }
                        showError(errorMessage)
                    }
                }
            }
        })
    }

    private fun navigateToOtpVerification(phoneNumber: String) {
        val intent = Intent(this, OtpVerificationActivity::class.java)
        // The OTP screen reads the number under this key; this activity stays on the back stack.
        intent.putExtra("extra_phone_number", phoneNumber)
        startActivity(intent)
    }

    private fun navigateToWaiting() {
        val intent = Intent(this, WaitingForOrdersActivity::class.java)
        // CLEAR_TASK with NEW_TASK replaces the whole task, and finish() ends this activity, so
        // Back from the waiting screen does not return to login.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun showLoading(show: Boolean) {
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // Disabling the button and field while loading keeps a second OTP request from being
        // started until the first one finishes.
        binding.btnSendOtp.isEnabled = !show
        binding.etPhoneNumber.isEnabled = !show
    }

    private fun showError(message: String) {
        binding.tvError.text = message
        binding.tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        binding.tvError.visibility = View.GONE
    }
}
