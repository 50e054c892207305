/*
 * Polls a remote JSON version manifest while an activity is started, and when it reports a version
 * code above this build's, shows a non-cancellable prompt whose only button downloads the APK with
 * DownloadManager. start runs the polling loop on an IO coroutine. checkForUpdate stores the newer
 * version and shows the prompt on the main thread. startDownload enqueues the file and registers a
 * completion receiver, which checks the APK's package and signers before handing it to the system
 * installer. The version fields, dialog, download id, receiver and its activity are object fields,
 * so stop detaches them and start moves them to the new activity.
 */
package com.example.deliveryboyapplication.util

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.example.deliveryboyapplication.BuildConfig
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * This holds process-wide update state, so it survives activity recreation. Activities are held
 * only through weak references, and the dialog only until stop, so it never keeps one alive.
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"

    private const val VERSION_URL =
        "https://cdn.example/delivery-boy/version.json"

    /**
     * The delay runs after each check finishes, so a check that hits the 5 s timeouts pushes the
     * next one later.
     */
    private const val CHECK_INTERVAL_MS = 10_000L

    /**
     * The receiver finds the finished file by this same name, so the download destination and the
     * install lookup must agree.
     */
    private const val APK_FILE_NAME = "delivery-boy-update.apk"

    private var latestVersionCode = 0

    private var latestVersionName = ""
    private var latestApkUrl      = ""
    /**
     * Holds either the update prompt or the downloading notice; code that replaces it dismisses
     * the old one first, while showUpdateDialog skips creation if one is showing.
     */
    private var updateDialog: AlertDialog? = null

    /**
     * Set true in startDownload and cleared only inside the receiver's onReceive; while true,
     * start neither polls nor shows the prompt.
     */
    private var isDownloading = false
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Launched in a standalone scope not tied to any lifecycle, so it runs until start or stop
     * cancels it.
     */
    private var checkJob: Job? = null


    fun start(activity: AppCompatActivity) {
        // Cancelling first keeps at most one polling loop from this object, even if start is
        // called twice without stop.
        checkJob?.cancel()
        // The loop may outlive the activity, so it holds only a weak reference; once that clears,
        // checks still store versions but show nothing.
        val activityRef = WeakReference(activity)

        // Polling stays off for the whole download; the next start after the receiver clears
        // isDownloading resumes it.
        if (isDownloading) {
            reattachDownloadReceiver(activity)
            return
        }

        // Shows the remembered result without waiting for the network, e.g. stored 42 against
        // build 41 reopens the prompt right after recreation.
        if (latestVersionCode > BuildConfig.VERSION_CODE) showUpdateDialog(activity)
        // The first check runs immediately, and each later one follows a 10 s delay.
        checkJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                checkForUpdate(activityRef)
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * The loop is stopped, the dialog is dismissed and the receiver is unregistered from the
     * activity that holds it; start shows the dialog again and re-registers the receiver. The
     * download itself is not cancelled, and isDownloading keeps its value.
     */
    fun stop() {
        checkJob?.cancel()
        checkJob = null
        updateDialog?.dismiss()
        updateDialog = null
        // If the weak reference has cleared, no unregister happens, but the reference is still
        // dropped below.
        downloadReceiver?.let { receiver ->
            try { receiverActivity?.get()?.unregisterReceiver(receiver) }
            catch (_: IllegalArgumentException) {}
        }
        receiverActivity = null
    }

    // ── Version check ─────────────────────────────────────────────────────────

    private suspend fun checkForUpdate(activityRef: WeakReference<AppCompatActivity>) {
        try {
            // Force a network fetch, bypassing any local cache
            val request = Request.Builder()
                .url(VERSION_URL)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()

            // use is inline, so these returns leave checkForUpdate itself: a non-2xx status or
            // null body changes no state, and the next try comes after the interval.
            val body = httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                response.body?.string() ?: return
            }
            val json     = JSONObject(body)
            // getInt and getString throw JSONException on a missing key or wrong type, which the
            // catch below logs; version_name is optional and falls back to empty.
            val newCode  = json.getInt("version_code")
            val newName  = json.optString("version_name", "")
            val newUrl   = json.getString("apk_url")

            Logger.i("UpdateChecker: local=${BuildConfig.VERSION_CODE}, remote=$newCode")

            // Only a remote code above this build's is stored, so latestVersionCode stays 0 until a
            // newer build is seen.
            if (newCode > BuildConfig.VERSION_CODE) {
                // The name feeds the prompt text and the URL feeds startDownload, so all three are
                // written together from the same response.
                latestVersionCode = newCode
                latestVersionName = newName
                latestApkUrl      = newUrl

                withContext(Dispatchers.Main) {
                    // If the activity is gone, only the stored fields remain, and the next start
                    // shows the prompt from them.
                    val activity = activityRef.get() ?: return@withContext
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        // Repeated checks that report the same newer version do not stack dialogs,
                        // since showUpdateDialog returns while one is showing.
                        showUpdateDialog(activity)
                    }
                }
            }
        } catch (e: Exception) {
            // Checked again after the next interval
            Logger.w("UpdateChecker: Version check failed (${e.message}), will retry in 10s")
        }
    }

    // ── Dialog ────────────────────────────────────────────────────────────────

    private fun showUpdateDialog(activity: AppCompatActivity) {

        // Dialog already visible — don't stack
        if (updateDialog?.isShowing == true) return

        // The prompt cannot be dismissed by back or outside touch; its one button starts the
        // download.
        updateDialog = AlertDialog.Builder(activity)
            .setTitle("Update Required")
            .setMessage(
                "A new version ($latestVersionName) is available.\n\n" +
                        "You must update to continue using the app."
            )
            .setPositiveButton("Update Now") { _, _ ->
                startDownload(activity)
            }
            .setCancelable(false)
            .create().also { it.show() }
    }

    // ── Download ──────────────────────────────────────────────────────────────

    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Stays -1 until the first enqueue; the receiver ignores any completion broadcast whose id
     * differs from this.
     */
    private var downloadId = -1L
    /**
     * The activity the receiver is registered on. If it has been collected, onReceive returns
     * early and leaves isDownloading true, and a later reattach finishes the work.
     */
    private var receiverActivity: WeakReference<AppCompatActivity>? = null

    /**
     * If a download is still in progress, show an informational dialog and
     * move the completion receiver to the current activity — the download
     * itself is not restarted.
     */
    private fun reattachDownloadReceiver(activity: AppCompatActivity) {
        // Dialog bhi show karo taaki user ko pata chale
        updateDialog?.dismiss()
        // The download keeps running in DownloadManager; only the notice is recreated on the new
        // activity.
        updateDialog = AlertDialog.Builder(activity)
            .setTitle("Downloading Update…")
            .setMessage("Please wait. Do not close the app.")
            .setCancelable(false)
            .create().also { it.show() }

        // Receiver re-attach karo
        val receiver = downloadReceiver ?: return
        receiverActivity = WeakReference(activity)
        registerDownloadReceiver(activity, receiver)

        // A download that ended while no receiver was registered sent its broadcast to nobody, so
        // its result is handled now.
        val dm = activity.getSystemService(AppCompatActivity.DOWNLOAD_SERVICE) as DownloadManager
        // True only for SUCCESSFUL or FAILED; pending, running or paused leave it false so the
        // registered receiver waits for the real broadcast, and a missing row also gives false.
        val ended = dm.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) in
                    listOf(DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED)
        }
        // The built intent carries downloadId, so the id check passes, and receiverActivity was
        // just set, so onReceive unregisters and handles the result.
        if (ended) receiver.onReceive(
            activity,
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId)
        )
    }

    private fun startDownload(activity: AppCompatActivity) {

        // Android 8+ unknown apps permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The positive button already dismissed the prompt, so after Settings the next check
            // or start shows it again because isShowing is false.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                // This dialog is not stored in updateDialog, so stop does not dismiss it.
                AlertDialog.Builder(activity)
                    .setTitle("Enable Install Permission")
                    .setMessage(
                        "Please enable \"Install unknown apps\" for this app " +
                                "in Settings, then come back and tap Update Now again."
                    )
                    .setPositiveButton("Open Settings") { _, _ ->
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                data = Uri.parse("package:${activity.packageName}")
                            }
                        )
                    }
                    .setCancelable(false)
                    .show()
                return
            }
        }

        val outFile = File(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            APK_FILE_NAME
        )
        // Clears a file left from an earlier attempt before the new download is written to this
        // fixed path.
        if (outFile.exists()) outFile.delete()

        val dm = activity.getSystemService(
            AppCompatActivity.DOWNLOAD_SERVICE
        ) as DownloadManager

        // Uses the URL from the most recent check that reported a newer version.
        val request = DownloadManager.Request(Uri.parse(latestApkUrl)).apply {
            setTitle("Delivery Boy Update")
            setDescription("Downloading version $latestVersionName...")
            setDestinationInExternalFilesDir(
                activity, Environment.DIRECTORY_DOWNLOADS, APK_FILE_NAME
            )
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }

        // The id is stored before the receiver exists, so the receiver's comparison always sees
        // it.
        downloadId = dm.enqueue(request)

        // Dialog → "Downloading…" (close gesture disabled)
        updateDialog?.dismiss()
        updateDialog = AlertDialog.Builder(activity)
            .setTitle("Downloading Update…")
            .setMessage("Please wait. Do not close the app.")
            .setCancelable(false)
            .create().also { it.show() }

        // Purana receiver hatao (safety)
        downloadReceiver?.let {
            // Unregistering on an activity other than the one it was registered on throws
            // IllegalArgumentException, which is ignored.
            try { activity.unregisterReceiver(it) } catch (_: IllegalArgumentException) {}
        }
        isDownloading = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // DownloadManager broadcasts completion for its downloads, so any other id is
                // ignored here.
                if (id != downloadId) return

                // latest active activity - receiverActivity se lo
                val currentActivity = receiverActivity?.get() ?: return

                try { currentActivity.unregisterReceiver(this) }
                catch (_: IllegalArgumentException) {}

                // State is cleared before the status is read, so both the failure and success
                // paths leave polling free to resume on the next start.
                downloadReceiver = null
                receiverActivity = null
                isDownloading = false

                dm.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        )
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            val file = File(
                                currentActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                                APK_FILE_NAME
                            )
                            // Only a verified file reaches the installer; a rejected one is
                            // deleted and the prompt returns for another try.
                            if (isSignedUpdateOfThisApp(currentActivity, file)) {
                                installApk(currentActivity, file)
                            } else {
                                Logger.e("UpdateChecker: Downloaded APK does not match this app's package or signature")
                                file.delete()
                                updateDialog?.dismiss()
                                showUpdateDialog(currentActivity)
                            }
                        } else {
                            // Covers FAILED and, after a reattach query, any other non-successful
                            // status; the prompt returns so the user can retry.
                            Logger.e("UpdateChecker: Download failed, status=$status")
                            updateDialog?.dismiss()
                            showUpdateDialog(currentActivity)
                        }
                    }
                }
            }
        }

        downloadReceiver = receiver
        receiverActivity = WeakReference(activity)
        registerDownloadReceiver(activity, receiver)
    }

    private fun registerDownloadReceiver(
        activity: AppCompatActivity,
        receiver: BroadcastReceiver
    ) {
        // Android 13 and later require an export flag; exported lets the DownloadManager's
        // broadcast, sent from outside this app, reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }

    // ── Install ───────────────────────────────────────────────────────────────

    private fun isSignedUpdateOfThisApp(activity: AppCompatActivity, apkFile: File): Boolean {
        // Returns true only when the archive's package name equals this app's and its signers
        // match the installed package's; any read failure returns false.
        val pm = activity.packageManager
        return try {
            // From Android P, every current signer in the archive must be a certificate the
            // installed package holds, and an empty signer list fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(
                    apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES
                ) ?: return false
                if (archive.packageName != activity.packageName) return false
                val signers = archive.signingInfo?.apkContentsSigners ?: return false
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(
                        activity.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509
                    )
                }
            } else {
                // Before Android P, the archive's and installed signature sets must be equal and
                // both non-empty.
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(
                    apkFile.path, PackageManager.GET_SIGNATURES
                ) ?: return false
                if (archive.packageName != activity.packageName) return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(
                    activity.packageName, PackageManager.GET_SIGNATURES
                ).signatures
                @Suppress("DEPRECATION")
                val archived = archive.signatures
                !archived.isNullOrEmpty() && !installed.isNullOrEmpty() &&
                        archived.toSet() == installed.toSet()
            }
        } catch (e: Exception) {
            Logger.w("UpdateChecker: Could not read downloaded APK (${e.message})")
            false
        }
    }

    private fun installApk(activity: AppCompatActivity, apkFile: File) {
        updateDialog?.dismiss()
        // The authority must match a FileProvider the app declares, and getUriForFile throws if
        // the file lies outside the paths that provider exposes.
        val uri: Uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.update.provider", apkFile
        )
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK starts it as
            // its own task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
        }.also { activity.startActivity(it) }
    }
}
