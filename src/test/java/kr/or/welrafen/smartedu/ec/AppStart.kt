package kr.or.welrafen.smartedu.ec

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a phone would, and prints what the screen then shows. Not one of the tests:
 * `mvn test -Dtest=AppStart [-Dgranted=true] [-Dpush=/path] [-Dlink=URL]` (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("push")?.let { intent.putExtra("click_action", it) }
        System.getProperty("link")?.let { intent.data = Uri.parse(it) }
        val activity = AppHost.start(intent, granted = System.getProperty("granted") == "true").get()
        if (activity.hasOverlays()) {
            println("Permission overlay: " + activity.findViewById<TextView>(R.id.message).text)
        }
        println("WebView loaded: " + (AppHost.loadedUrl(activity) ?: "nothing"))
    }
}
