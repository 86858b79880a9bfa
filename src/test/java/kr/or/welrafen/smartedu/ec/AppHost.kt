package kr.or.welrafen.smartedu.ec

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.gun0912.tedpermission.TedPermissionActivity
import com.gun0912.tedpermission.provider.TedPermissionProvider
import kr.or.welrafen.smartedu.ec.screen.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The host's part, for the tests and the start example: what a phone does around the app.
 */
object AppHost {
    val requiredPermissions = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.CAMERA,
    )

    val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Creates TedPermission's provider as a phone does at process start, then launches MainActivity. */
    fun start(intent: Intent? = null, granted: Boolean = false): ActivityController<MainActivity> {
        Robolectric.setupContentProvider(
            TedPermissionProvider::class.java,
            "kr.or.welrafen.smartedu.ec.tedpermissionprovider"
        )
        if (granted) grant(*requiredPermissions)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    fun grant(vararg permissions: String) = app.grantPermissions(*permissions)

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Answers the permission request that TedPermission started, as the user would. */
    fun answerPermissionRequest(grant: Boolean) {
        val ted = Robolectric.buildActivity(TedPermissionActivity::class.java, app.nextStartedActivity)
            .setup().get()
        val request = shadowOf(ted).lastRequestedPermission
        if (request != null) {
            if (grant) grant(*request.requestedPermissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            ted.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { result }
            )
        }
        idle()
        // a denied message shows in a dialog, and its close button tells the listener
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
        idle()
    }

    /** Installs an app whose activity opens links of that scheme. */
    fun installAppFor(scheme: String) =
        installApp(scheme, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        })

    /** Installs an app whose activity answers intents that the filter matches. */
    fun installApp(name: String, filter: IntentFilter) {
        val component = ComponentName("kr.example.$name", "kr.example.$name.Main")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** A link the user taps in a page, as WebView hands it to its client. */
    fun tap(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun loadedUrl(activity: Activity): String? =
        shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl
}
