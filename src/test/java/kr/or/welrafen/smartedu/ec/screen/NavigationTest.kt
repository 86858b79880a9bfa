/*
 * Checks what MainActivity loads from push extras and links, and how it handles the back key and
 * the soft keyboard. Push paths are resolved against the portal base both at launch and on later
 * intents, while absolute URLs to other hosts are ignored. The back key first closes overlays and
 * then goes back in WebView history. On the main page it asks for a second press within 1.5
 * seconds before finishing.
 */
package kr.or.welrafen.smartedu.ec.screen

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.webkit.WebView
import kr.or.welrafen.smartedu.ec.AppHost
import kr.or.welrafen.smartedu.ec.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * A launch intent that carries the path in the click_action extra.
     */
    private fun push(path: String) = Intent(Intent.ACTION_MAIN).putExtra("click_action", path)

    @Test
    fun pushPathLoadsOnLaunchAndOnNewIntent() {
        val controller = AppHost.start(push("/some/path"), granted = true)
        val activity = controller.get()
        assertEquals("https://portal.example/some/path", AppHost.loadedUrl(activity))

        // A new intent may carry the push URL under the activity's own extra key instead of
        // click_action.
        controller.newIntent(Intent().putExtra("kr.or.welrafen.smartedu.ec.screen.MainActivity.EXTRA_PUSH_URL", "/notice.do?id=7"))
        assertEquals("https://portal.example/notice.do?id=7", AppHost.loadedUrl(activity))
        controller.newIntent(push("#top"))
        // A fragment is appended to the base as it is, with no slash in between.
        assertEquals("https://portal.example#top", AppHost.loadedUrl(activity))

        // An absolute URL on another host loads nothing, so the last loaded URL stays the same.
        controller.newIntent(push("https://elsewhere.example/x"))
        assertEquals("https://portal.example#top", AppHost.loadedUrl(activity))
    }

    @Test
    fun deepLinkLoadsWhatTheDynamicLinkResolvesTo() {
        // The target travels encoded in the link parameter and is loaded decoded.
        val link = "https://app.page.link/?link=" + Uri.encode("https://portal.example/class/1.do")
        val resolved = AppHost.start(Intent(Intent.ACTION_VIEW, Uri.parse(link)), granted = true).get()
        assertEquals("https://portal.example/class/1.do", AppHost.loadedUrl(resolved))

        // A link with no link parameter falls back to the main page.
        val unresolved = AppHost.start(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.page.link/abc")), granted = true).get()
        assertEquals("https://portal.example/main.do", AppHost.loadedUrl(unresolved))
    }

    @Test
    fun backKeyOnTheMainPageAsksForASecondPressWithinOneAndAHalfSeconds() {
        val activity = AppHost.start(granted = true).get()
        activity.onBackPressed()
        assertEquals("'뒤로' 버튼을 한번 더 누르면 앱을 종료됩니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Waiting 1600 ms passes the 1.5 s window, so the next press counts as a first press
        // again.
        AppHost.idle(1600)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyClosesTheTopOverlayFirstThenGoesBackInHistory() {
        val activity = AppHost.start(granted = true).get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        webView.loadUrl("https://portal.example/class/list.do")
        // Marking history as available lets the third press go back instead of asking to exit.
        shadowOf(webView).setCanGoBack(true)
        // Two overlays take two presses, and the most recent one is closed first.
        activity.showOverlay("first", View(activity))
        activity.showOverlay("second", View(activity))
        activity.onBackPressed()
        assertTrue(activity.hasOverlays())
        activity.onBackPressed()
        assertFalse(activity.hasOverlays())

        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun keyboardPaddingFollowsTheUncoveredHeightWhileResumed() {
        val controller = AppHost.start(granted = true)
        val activity = controller.get()
        val decor = activity.window.decorView
        val content = activity.findViewById<View>(android.R.id.content)
        val frame = Rect().also { decor.getWindowVisibleDisplayFrame(it) }

        // The padding equals the display height minus the visible frame's bottom: 600 px of extra
        // height gives 600 px of padding, and equal heights give 0.
        activity.resources.displayMetrics.heightPixels = frame.bottom + 600
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(600, content.paddingBottom)
        activity.resources.displayMetrics.heightPixels = frame.bottom
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, content.paddingBottom)

        // After a pause the listener no longer changes the padding, so the same 600 px gap still
        // leaves it at 0.
        controller.pause()
        activity.resources.displayMetrics.heightPixels = frame.bottom + 600
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, content.paddingBottom)
    }
}
