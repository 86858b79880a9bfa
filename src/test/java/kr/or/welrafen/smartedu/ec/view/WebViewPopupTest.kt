/*
 * Robolectric tests that drive the WebView clients of MainActivity and its popups by calling them
 * directly, as a page's window.open, link taps, permission requests, titles and alerts would.
 * windowOpen passes a WebViewTransport to the chrome client's onCreateWindow and reads back the
 * WebView it receives. topPopup takes the newest popup from the activity's content view. Routing
 * is checked through tap's return value and the intents recorded on app, and popups are checked
 * for hiding the views beneath them from accessibility services. Each test begins from a fresh
 * activity made in start.
 */
package kr.or.welrafen.smartedu.ec.view

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import kr.or.welrafen.smartedu.ec.AppHost
import kr.or.welrafen.smartedu.ec.R
import kr.or.welrafen.smartedu.ec.screen.MainActivity
import kr.or.welrafen.smartedu.ec.screen.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Popups that a page opens with window.open, from MainActivity's WebView. */
@RunWith(RobolectricTestRunner::class)
class WebViewPopupTest {
    private lateinit var activity: MainActivity
    private lateinit var page: WebView
    /**
     * A getter, so every read goes back to AppHost.app rather than keeping a copy taken when the
     * test object was built.
     */
    private val app get() = AppHost.app

    @Before
    fun start() {
        // Runs before every test, so no popups or started intents carry over from one test to the
        // next.
        activity = AppHost.start(granted = true).get()
        page = activity.findViewById(R.id.webview)
    }

    /** The page (or a popup) calls window.open; returns the WebView handed back to it. */
    private fun windowOpen(from: WebView): WebView {
        // The transport is an inner class of the opener WebView, so it is created from the WebView
        // that calls window.open.
        val transport = from.WebViewTransport()
        // The arguments say this is not a dialog and is a user gesture; the Message carries the
        // transport as its obj and targets a main-looper Handler.
        shadowOf(from).webChromeClient.onCreateWindow(
            from, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        )
        // Idles before the transport is read, so work posted to the main looper while the popup is
        // attached has run.
        AppHost.idle(500)
        return transport.webView
    }

    private fun topPopup() =
        activity.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) as WebViewPopup }

    private fun tap(popup: WebView, url: String): Boolean {
        // True means the client handled the URL itself, false means the popup loads it.
        val routed = shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, AppHost.tap(url))
        AppHost.idle(500)
        return routed
    }

    private val pageRoot get() = page.parent as View

    @Test
    fun windowOpenShowsAPopupThatHidesThePageUntilItsCloseButtonOrWindowClose() {
        val popup = windowOpen(page)
        assertSame(topPopup().webView, popup)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, popup.settings.mixedContentMode)
        // While a popup is shown, the page's parent and all its descendants are hidden from
        // accessibility services.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, pageRoot.importantForAccessibility)

        topPopup().findViewById<View>(R.id.close_button).performClick()
        AppHost.idle(500)
        assertFalse(activity.hasOverlays())
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, pageRoot.importantForAccessibility)

        val again = windowOpen(page)
        // onCloseWindow is the route a page's window.close takes, and it should undo the popup
        // just as the close button does.
        shadowOf(again).webChromeClient.onCloseWindow(again)
        AppHost.idle(500)
        assertFalse(activity.hasOverlays())
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, pageRoot.importantForAccessibility)
    }

    @Test
    fun kakaoTalkLinksStartTheAppAndNeverLeaveThePopupToTheWeb() {
        val popup = windowOpen(page)
        val link = "kakaotalk://inlink?id=1"
        // With no app to handle the scheme, the link is still claimed, nothing is started and the
        // popup stays open.
        assertTrue(tap(popup, link))
        assertNull(app.nextStartedActivity)
        assertTrue(activity.hasOverlays())

        AppHost.installAppFor("kakaotalk")
        assertTrue(tap(popup, link))
        // Once an app is installed, the started intent carries the link unchanged.
        assertEquals("kakaotalk://inlink?id=1", app.nextStartedActivity.dataString)
    }

    @Test
    fun popupLinksStayOnSocialAndClassPagesAndLeaveForOthers() {
        val social = windowOpen(page)
        assertFalse(tap(social, "https://sns.example/socialpopup.do"))
        assertFalse(tap(social, "https://sns.example/share"))

        val classPage = windowOpen(page)
        // This page stays in the popup, but the next link leaves it and is sent out as an intent
        // with that URL.
        assertFalse(tap(classPage, "https://class.portal.example/class/board.do"))
        assertTrue(activity.hasOverlays())
        assertTrue(tap(classPage, "https://news.example/today"))
        assertEquals("https://news.example/today", app.nextStartedActivity.dataString)

        assertTrue(tap(windowOpen(page), "https://chat.portal.example/room/1"))
        val chat = app.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, chat.component?.className)
        assertEquals("https://chat.portal.example/room/1", chat.dataString)
        // Handing a link to WebViewActivity also removes the popup.
        assertFalse(activity.hasOverlays())

        assertTrue(tap(windowOpen(page), "https://padlet.com/board"))
        val customTab = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, customTab.action)
        assertEquals("https://padlet.com/board", customTab.dataString)
        // The session extra marks an intent for a Custom Tab rather than a plain browser view.
        assertTrue(customTab.hasExtra("android.support.customtabs.extra.SESSION"))
        assertFalse(activity.hasOverlays())
    }

    /** Asks [from]'s chrome client for the camera and microphone as a page of [origin]; returns its answers. */
    private fun askCamera(from: WebView, origin: String): List<String> {
        // The answers are only collected if the chrome client responds before onPermissionRequest
        // returns.
        val answers = mutableListOf<String>()
        shadowOf(from).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>) { answers += "grant" }
            override fun deny() { answers += "deny" }
        })
        return answers
    }

    @Test
    fun cameraAndMicrophoneAreGrantedToPortalPagesOnly() {
        val popup = windowOpen(page)
        // The page and the popup must both apply the same origin rule.
        for (view in listOf(page, popup)) {
            assertEquals(listOf("grant"), askCamera(view, "https://class.portal.example/"))
            assertEquals(listOf("deny"), askCamera(view, "https://ads.example/"))
        }
    }

    @Test
    fun titleShowsThePageTitleOrTheDefaultWhenEmpty() {
        val popup = windowOpen(page)
        val title = topPopup().findViewById<TextView>(R.id.title)
        shadowOf(popup).webChromeClient.onReceivedTitle(popup, "Class news")
        assertEquals("Class news", title.text.toString())
        // An empty title falls back to the default text asserted below.
        shadowOf(popup).webChromeClient.onReceivedTitle(popup, "")
        assertEquals("우리 위두랑(Wedorang) 하자!", title.text.toString())
    }

    @Test
    fun windowOpenInAPopupOpensAnotherAndItsAlertsShowAsToasts() {
        val first = windowOpen(page)
        val second = windowOpen(first)
        assertSame(topPopup().webView, second)
        // A nested popup also hides the popup beneath it, not only the page.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, first.importantForAccessibility)

        // The JsResult is null, so the only outcome checked is the toast that shows the message.
        shadowOf(second).webChromeClient.onJsAlert(second, "https://class.portal.example", "Saved", null)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        shadowOf(second).webChromeClient.onJsConfirm(second, "https://class.portal.example", "Delete?", null)
        assertEquals("Delete?", ShadowToast.getTextOfLatestToast())
    }
}
