/*
 * Tests UpdateChecker's forced-update flow through LoginActivity while the server reports
 * versionCode 4. The dialog is read through ShadowDialog.getLatestDialog, and its positive button
 * is expected to enqueue one DownloadManager request. The test then completes that download
 * itself: it writes a file that is not an APK, marks the request successful and broadcasts
 * ACTION_DOWNLOAD_COMPLETE. The expected result is the file deleted and "Update Required" showing
 * again. UpdateChecker is a process-wide object, so each test ends by pausing its screen and
 * setting latestVersionCode back to 0 by reflection.
 */
package com.example.deliveryboyapplication

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.example.deliveryboyapplication.util.UpdateChecker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest : ServerTest() {

    /**
     * Reads the dialog's title through the AppCompat alertTitle view id.
     */
    private fun title(dialog: android.app.Dialog) =
        dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    @Test
    fun aNewerVersionBlocksWithTheUpdateDialogAndABadDownloadBringsItBack() {
        server.versionCode = 4
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        waitUntil("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update Required", title(dialog))
        // A non-cancellable dialog cannot be dismissed with back or an outside touch, so the
        // update blocks the screen.
        assertFalse(shadowOf(dialog).isCancelable)

        // Grants the permission to request package installs before the click, and the test expects
        // the click to lead straight to a download request.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-looper work posted by the click, so the request is enqueued before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The request id is not returned to the test, so it scans ids 0 to 9 for the one holding a
        // request. first throws if none of them does.
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        val request = downloads.getRequest(id)
        assertEquals("https://cdn.example/delivery-boy/app.apk", shadowOf(request).uri.toString())

        // The host finishes the download with a file that is not a signed build of this app.
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "delivery-boy-update.apk")
        apk.writeText("not an apk")
        // With the status set to successful, the shadow DownloadManager reports the download as
        // complete when the app queries it after the broadcast.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitUntil("file deleted") { !apk.exists() }
        assertEquals("Update Required", title(ShadowDialog.getLatestDialog()))
        // The checker is process-wide: stop it and forget the newer version for the tests after this one.
        controller.pause()
        // setInt targets the UpdateChecker object instance itself, clearing the version it
        // remembered for the tests that run after this one.
        UpdateChecker::class.java.getDeclaredField("latestVersionCode").apply { isAccessible = true }.setInt(UpdateChecker, 0)
    }

    /**
     * Checks that a recreated screen gets its own update dialog, and that a completion broadcast
     * sent while the screen is paused is still handled once it resumes.
     */
    @Test
    fun theDialogFollowsARecreatedScreenAndADownloadEndedWhilePausedIsHandledOnResume() {
        server.versionCode = 4
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitUntil("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val first = ShadowDialog.getLatestDialog()
        val activity = controller.recreate().get()
        // The identity check (!==) ensures the showing dialog belongs to the recreated activity,
        // not to the first one.
        waitUntil("update dialog on the new screen") { ShadowDialog.getLatestDialog().let { it !== first && it.isShowing } }

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "delivery-boy-update.apk")
        apk.writeText("not an apk")
        // The download ends while the screen is in the background.
        controller.pause()
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        controller.resume()
        waitUntil("file deleted") { !apk.exists() }
        assertEquals("Update Required", title(ShadowDialog.getLatestDialog()))
        controller.pause()
        UpdateChecker::class.java.getDeclaredField("latestVersionCode").apply { isAccessible = true }.setInt(UpdateChecker, 0)
    }
}
