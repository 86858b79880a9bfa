/*
 * Feeds taps straight into the main WebView's client and reads the boolean it returns: false lets
 * the WebView load the link, and true means the app took it. Any started activity is read from the
 * application's queue. Portal subdomains stay in the WebView, and video, meeting and system-scheme
 * links go out as VIEW intents. Other web hosts open WebViewActivity, intent links start their app
 * or else their fallback, and other schemes start something only when an app handles them.
 */
package kr.or.welrafen.smartedu.ec.screen

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.gun0912.tedpermission.TedPermissionActivity
import kr.or.welrafen.smartedu.ec.AppHost
import kr.or.welrafen.smartedu.ec.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Links tapped in the main WebView, through MainActivity.WebClient and UrlRouterWebViewClient. */
@RunWith(RobolectricTestRunner::class)
class LinkRoutingTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * The client MainActivity installed on its WebView, read once per test after the start.
     */
    private lateinit var client: WebViewClient
    private val app get() = AppHost.app

    @Before
    fun start() {
        activity = AppHost.start(granted = true).get()
        webView = activity.findViewById(R.id.webview)
        client = shadowOf(webView).webViewClient
    }

    /**
     * Calls the client directly with a main-frame GET request that carries a gesture, as a user's
     * tap would.
     */
    private fun tap(url: String) = client.shouldOverrideUrlLoading(webView, AppHost.tap(url))

    @Test
    fun portalHostsStayAndTheirAlarmPageAsksForNotifications() {
        // None of these portal pages starts anything, so the queue is still empty after the loop.
        for (host in listOf("rang", "st", "stsso", "newrang", "info")) {
            assertFalse(tap("https://$host.portal.example/class/list.do"))
        }
        assertNull(app.nextStartedActivity)

        // The alarm page also stays in the WebView, and in addition it starts TedPermission's
        // activity.
        assertFalse(tap("https://rang.portal.example/user/myAlarm.do"))
        assertEquals(TedPermissionActivity::class.java.name, app.nextStartedActivity.component?.className)
    }

    @Test
    fun videoLinksOpenOutsideAndOtherHostsOpenWebViewActivity() {
        for (url in listOf("https://www.youtube.com/watch?v=1", "https://youtu.be/1", "https://us02.zoom.us/j/1")) {
            assertTrue(tap(url))
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }

        // A host that merely begins like a portal subdomain still counts as another host.
        for (url in listOf("https://news.example/today", "https://information.example/today")) {
            assertTrue(tap(url))
            val intent = app.nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun systemSchemesGoToTheSystem() {
        for (url in listOf("tel:0212345678", "sms:0212345678", "mailto:a@portal.example", "geo:0,0?q=Seoul")) {
            assertTrue(tap(url))
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun intentLinksStartTheirAppElseTheirFallback() {
        // The fallback is encoded so that its own separators do not break the intent syntax, and
        // it is expected back decoded.
        val fallback = Uri.encode("https://play.example/app")
        val link = "intent://open#Intent;scheme=edu;package=kr.example.edu;S.browser_fallback_url=$fallback;end"
        // With no app for the scheme, the fallback URL is opened.
        assertTrue(tap(link))
        assertEquals("https://play.example/app", app.nextStartedActivity.dataString)

        // Once an app answers the scheme, the link's own scheme and host are started instead of
        // the fallback.
        AppHost.installAppFor("edu")
        assertTrue(tap(link))
        assertEquals("edu://open", app.nextStartedActivity.dataString)
    }

    @Test
    fun otherSchemesAreParsedAsIntents() {
        AppHost.installAppFor("edu")
        assertTrue(tap("edu://lesson/3"))
        assertEquals("edu://lesson/3", app.nextStartedActivity.dataString)

        // With no app for an unknown scheme, the tap is still consumed but nothing starts.
        assertTrue(tap("unknown://x"))
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun webViewActivityShowsThePageItWasOpenedWith() {
        val intent = Intent(activity, WebViewActivity::class.java).setData(Uri.parse("https://news.example/today"))
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // WebViewActivity sets its WebView as the only content child, so it is at index 0.
        val pageView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://news.example/today", shadowOf(pageView).lastLoadedUrl)
    }
}
