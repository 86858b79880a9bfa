/*
 * Drives MainActivity's JavaScript bridge directly, the way the page would, and checks each
 * handler by its visible effect: a started activity, a window or view change, finishing, or an
 * answer. Answers come back as javascript: URLs loaded into the WebView, calling the function
 * named by the third argument, so the tests read the last loaded URL. Every test starts with all
 * required permissions granted, so the permission overlay is skipped.
 */
package app.jsbridge

import android.content.Intent
import android.view.View
import android.view.WindowManager.LayoutParams
import android.webkit.WebView
import app.dialog.JsHandlerRegistry
import kr.or.welrafen.smartedu.ec.AppHost
import kr.or.welrafen.smartedu.ec.R
import kr.or.welrafen.smartedu.ec.screen.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each handler as the page calls it, through the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: MainActivity.JsBridge

    @Before
    fun start() {
        activity = AppHost.start(granted = true).get()
        webView = activity.findViewById(R.id.webview)
        // The bridge is fetched under the name the page uses, so calls reach the same instance a
        // page script would.
        bridge = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.JsBridge
    }

    /**
     * Handlers may post work to the main looper, so it is idled before the last loaded URL is
     * read; a handler that answers nothing leaves that URL as it was.
     */
    private fun call(name: String, data: String? = null, extra: String? = null): String? {
        bridge.nativeBridge(name, data, extra)
        AppHost.idle()
        return shadowOf(webView).lastLoadedUrl
    }

    /**
     * Pops the next started activity from the shadow's queue, so each intent is read once and an
     * empty queue gives null.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun appUpdateAndSendAppUpdateOpenTheStorePage() {
        // Both names are expected to behave the same, and each loop pass pops its own intent.
        for (name in listOf("appUpdate", "sendAppUpdate")) {
            call(name)
            val intent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("market://details?id=kr.or.welrafen.smartedu.ec", intent.dataString)
        }
    }

    @Test
    fun textShareOpensAChooserAndIgnoresDataThatIsNotJson() {
        call("textShare", """{"title":"Notice","content":"Read this"}""")
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Notice", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Notice", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Read this", send.getStringExtra(Intent.EXTRA_TEXT))

        // Data that is not JSON must start nothing, and the call must not throw into the test.
        call("textShare", "not json")
        assertNull(nextStarted())
    }

    @Test
    fun setScreenTypeSetsTheSoftInputMode() {
        call("setScreenType", "adjustNothing")
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_NOTHING, activity.window.attributes.softInputMode)
        call("setScreenType", "adjustPan")
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.window.attributes.softInputMode)
    }

    @Test
    fun getPushTokenAnswersWithAToken() {
        val answer = call("getPushToken", extra = "onToken")!!
        // The token is checked only for its shape: 36 lowercase hex digits and hyphens, quoted as
        // the callback's argument.
        assertTrue(answer, Regex("javascript:onToken\\('[0-9a-f-]{36}'\\);").matches(answer))
    }

    @Test
    fun getAppVersionAnswersTheVersionName() {
        assertEquals("javascript:onVersion('3.0.17');", call("getAppVersion", extra = "onVersion"))
    }

    @Test
    fun prefDataIsStoredAnsweredOnceAndRemoved() {
        // For setPrefData the key is the data and the value the extra; getPrefData takes the key
        // and answers through the callback named in extra.
        call("setPrefData", "userId", "kim")
        assertEquals("javascript:onPref('kim');", call("getPrefData", "userId", "onPref"))
        // the bridge runs every handler of that name, so one name has one handler
        assertEquals(1, JsHandlerRegistry.handlers.count { it.name == "getPrefData" })

        call("removePrefData", "userId")
        // After removal the callback is still called, with an empty string instead of being
        // skipped.
        assertEquals("javascript:onPref('');", call("getPrefData", "userId", "onPref"))
    }

    @Test
    fun hideIntroHidesTheIntro() {
        // The loading view is visible on a fresh start.
        val intro = activity.findViewById<View>(R.id.loading)
        assertEquals(View.VISIBLE, intro.visibility)
        call("hideIntro")
        assertEquals(View.GONE, intro.visibility)
    }

    @Test
    fun exitAppFinishesMainActivity() {
        call("exitApp")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNameNoHandlerHasDoesNothing() {
        // The URL loaded before the call is compared with the one after, so any answer to onAnswer
        // would fail the test.
        val loaded = shadowOf(webView).lastLoadedUrl
        assertEquals(loaded, call("noSuchHandler", "{}", "onAnswer"))
        assertNull(nextStarted())
        assertFalse(activity.isFinishing)
    }
}
