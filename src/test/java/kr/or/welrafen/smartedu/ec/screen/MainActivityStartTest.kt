/*
 * Covers how MainActivity starts with and without the required permissions. Without them the
 * permission overlay shows and nothing loads until its button is pressed and TedPermission's
 * request is answered. Granting then loads the main page, while denying shows a toast and
 * finishes.
 */
package kr.or.welrafen.smartedu.ec.screen

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import kr.or.welrafen.smartedu.ec.AppHost
import kr.or.welrafen.smartedu.ec.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    /**
     * No permissions are granted here, so the overlay must be up and no URL loaded before the
     * click, and the clock moves on 500 ms after it.
     */
    private fun startAndConfirmOverlay(): MainActivity {
        val activity = AppHost.start().get()
        assertTrue(activity.hasOverlays())
        assertNull(AppHost.loadedUrl(activity))
        activity.findViewById<View>(R.id.btn_ok).performClick()
        AppHost.idle(500)
        return activity
    }

    @Test
    fun overlayThenGrantedPermissionsLoadTheMainPage() {
        val activity = startAndConfirmOverlay()
        AppHost.answerPermissionRequest(grant = true)
        assertTrue(!activity.hasOverlays())
        assertEquals("https://portal.example/main.do", AppHost.loadedUrl(activity))
    }

    @Test
    fun deniedRequiredPermissionShowsToastAndFinishes() {
        val activity = startAndConfirmOverlay()
        AppHost.answerPermissionRequest(grant = false)
        assertEquals("필수 권한을 허용하지 않아 앱을 사용할 수 없습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedPermissionsLoadTheMainPageAtOnce() {
        val activity = AppHost.start(granted = true).get()
        assertTrue(!activity.hasOverlays())
        assertEquals("https://portal.example/main.do", AppHost.loadedUrl(activity))
        // When started with permissions already granted, the WebView also never allows mixed
        // content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.findViewById<WebView>(R.id.webview).settings.mixedContentMode)
    }
}
