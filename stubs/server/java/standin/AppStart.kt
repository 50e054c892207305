// The README's start command (mvn test -Dtest=AppStart): the host's part of starting the app. It
// launches the app's launcher activity under Robolectric with the stand-in server running, one
// known partner and two assigned orders, prints what the screen shows and writes a screenshot.
package standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = DeliveryServer().start()
        try {
            val phone = "9876543210"
            server.addPartner(phone)
            for ((id, customer) in listOf(101 to "Asha", 102 to "Ravi")) {
                server.assign(phone, JSONObject().put("jsbill_id", id).put("timestamp", "2026-12-12 10:00:00")
                    .put("customer_name", customer).put("customer_phone", "90000001$id").put("outlet_name", "Main Outlet")
                    .put("price", 250.0).put("status", "ready"))
            }
            println("Stand-in server: partner $phone with orders 101 and 102")

            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(screen, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idle()

            val root = activity.window.decorView
            println("Screen: ${screen.simpleName}")
            printTexts(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/app-start.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotEmpty()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
