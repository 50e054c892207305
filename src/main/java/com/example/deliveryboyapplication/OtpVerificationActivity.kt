/*
 * Verifies the SMS code for the number passed as extra_phone_number, through a single OkHttp path,
 * postLogin. A 2xx reply carrying both an access and a refresh token is stored, the logged-in flag
 * is set, and the task is replaced by WaitingForOrdersActivity. Any other reply shows the server's
 * message or a default. Resend posts the number alone. While a request is in flight, the input,
 * verify button and resend link are disabled, so the UI cannot start a second request.
 */
package com.example.deliveryboyapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.deliveryboyapplication.databinding.ActivityOtpVerificationBinding
import com.example.deliveryboyapplication.util.Logger
import com.example.deliveryboyapplication.util.PrefsManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Takes the SMS OTP for the number LoginActivity sent it to and logs in with it: the server's
 * dex_login answers a username and passkey with the access and refresh tokens.
 */
class OtpVerificationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOtpVerificationBinding
    /**
     * One client per activity instance, shared by verify and resend.
     */
    private val client = OkHttpClient()
    /**
     * Empty when the extra is missing. Requests are then sent with an empty username.
     */
    private var phoneNumber = ""

    companion object {
        /**
         * Only a minimum length: after trimming, "12345" is rejected, while "1234567" or non-digit
         * input is sent as is.
         */
        private const val OTP_LENGTH = 6
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOtpVerificationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before verifyOtp stores the tokens.
        PrefsManager.init(this)
        phoneNumber = intent.getStringExtra("extra_phone_number") ?: ""
        binding.tvPhoneNumber.text = "OTP sent to $phoneNumber"

        binding.btnVerifyOtp.setOnClickListener {
            val otp = binding.etOtpInput.text.toString().trim()
            if (otp.length < OTP_LENGTH) {
                binding.etOtpInput.error = "Enter the $OTP_LENGTH-digit OTP"
                return@setOnClickListener
            }
            verifyOtp(otp)
        }
        binding.tvResendOtp.setOnClickListener { resendOtp() }
    }

    private fun verifyOtp(otp: String) {
        Logger.i("OtpVerificationActivity: Verifying OTP for: $phoneNumber")
        postLogin(JSONObject().put("username", phoneNumber).put("passkey", otp)) { ok, json ->
            val access = json?.optString("access", "") ?: ""
            val refresh = json?.optString("refresh", "") ?: ""
            if (ok && access.isNotEmpty() && refresh.isNotEmpty()) {
                PrefsManager.setAccessToken(access)
                PrefsManager.setRefreshToken(refresh)
                PrefsManager.setLoggedIn(true)
                navigateToWaiting()
            } else {
                // The server's message is shown if the body has one. Otherwise, including when the
                // body was not JSON, "Invalid OTP" is shown.
                showError(json?.optString("message", "Invalid OTP") ?: "Invalid OTP")
            }
        }
    }

    private fun resendOtp() {
        Logger.i("OtpVerificationActivity: Resending OTP to: $phoneNumber")
        postLogin(JSONObject().put("username", phoneNumber)) { ok, json ->
            if (ok && json?.optBoolean("success", true) != false) {
                Toast.makeText(this, "OTP sent again", Toast.LENGTH_SHORT).show()
            } else {
                showError(json?.optString("message", "Failed to send OTP") ?: "Failed to send OTP")
            }
        }
    }

    /**
     * Posts to dex_login as LoginActivity.sendOtp does and hands the UI thread whether the reply was
     * a 2xx and its JSON body (null when it is not JSON).
     */
    private fun postLogin(json: JSONObject, onReply: (Boolean, JSONObject?) -> Unit) {
        // Runs before enqueue, so the controls are disabled before any reply can arrive.
        showLoading(true)
        hideError()
        val request = Request.Builder()
            .url("https://main.delivery-backend.example/dex_login")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Requested-With", "XMLHttpRequest")
            .addHeader("X-Website-Request", "true")
            .build()

        // OkHttp runs both callbacks on a background thread, so every view change is posted
        // through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("OtpVerificationActivity: Request failed", e)
                runOnUiThread {
                    showLoading(false)
                    showError("Network error. Please check your connection.")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read here on the background thread. string() consumes the body, so it can be
                // read only once.
                val responseBody = response.body?.string()
                Logger.i("OtpVerificationActivity: Response code: ${response.code}")
                // A null, empty or malformed body, or one that is not a JSON object, becomes null.
                val reply = try { JSONObject(responseBody ?: "") } catch (e: Exception) { null }
                runOnUiThread {
                    // The spinner is hidden before onReply, which may then show an error or leave
                    // the screen.
                    showLoading(false)
                    onReply(response.isSuccessful, reply)
                }
            }
        })
    }

    private fun navigateToWaiting() {
        val intent = Intent(this, WaitingForOrdersActivity::class.java)
        // Clears the task, so Back cannot return to the OTP or login screens once logged in.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun showLoading(show: Boolean) {
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnVerifyOtp.isEnabled = !show
        binding.etOtpInput.isEnabled = !show
        binding.tvResendOtp.isEnabled = !show
    }

    private fun showError(message: String) {
        binding.tvError.text = message
        binding.tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        binding.tvError.visibility = View.GONE
    }
}
