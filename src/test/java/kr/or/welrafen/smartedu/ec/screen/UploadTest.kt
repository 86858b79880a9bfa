/*
 * Drives the page's file input through the WebChromeClient of the main WebView or of a popup. It
 * checks the chooser intent MainActivity starts for request code 101, then returns an activity
 * result and checks what reaches the page's callback. For image types the camera is asked for
 * first, and a capture intent is offered beside the gallery when it is allowed; video types use a
 * pick, and other types get openable content. Each chooser answers its callback once, with the
 * chosen URIs, the photo URI on an OK result without data, or null.
 */
package kr.or.welrafen.smartedu.ec.screen

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import kr.or.welrafen.smartedu.ec.AppHost
import kr.or.welrafen.smartedu.ec.R
import kr.or.welrafen.smartedu.ec.view.WebViewPopup
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kr.or.welrafen.smartedu.ec.ShadowFileChooserParams
import org.robolectric.Shadows.shadowOf

/** The page's file input, in the main WebView and in a popup, up to the chosen files it receives. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class UploadTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * Every value the page would receive, in order and including nulls; one callback is shared by
     * all choosers in a test.
     */
    private val answers = ArrayList<Array<Uri>?>()
    private val callback = ValueCallback<Array<Uri>> { answers.add(it) }

    @Before
    fun start() {
        activity = AppHost.start(granted = true).get()
        webView = activity.findViewById(R.id.webview)
    }

    /**
     * The accept types and the multiple flag drive the chooser, and the other answers are fixed.
     */
    private fun params(vararg types: String, multiple: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** The page opens its file chooser; returns the chooser that the app started for request 101. */
    private fun choose(from: WebView, params: WebChromeClient.FileChooserParams, camera: Boolean? = null): Intent {
        // onShowFileChooser must return true, which means the app took the request; a non-null
        // camera argument answers TedPermission's request before the chooser is read.
        assertTrue(shadowOf(from).webChromeClient.onShowFileChooser(from, callback, params))
        if (camera != null) AppHost.answerPermissionRequest(grant = camera)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        return started.intent
    }

    /**
     * Hands the result to the activity as if the started chooser had returned it.
     */
    private fun answer(chooser: Intent, resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(chooser, resultCode, data)
    }

    @Test
    fun imageChooserAsksForTheCameraThenOffersGalleryAndCapture() {
        // A fake camera app makes the capture intent resolvable, so the chooser can offer it.
        AppHost.installApp("camera", IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE))
        val chooser = choose(webView, params("image/*", multiple = true), camera = true)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.data)
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content", photo.scheme)
        assertEquals("kr.or.welrafen.smartedu.ec.provider", photo.authority)

        // An OK result with no data means a photo was taken, so the capture's output URI is passed
        // back.
        answer(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), answers.single())
    }

    @Test
    fun imageChooserWithoutTheCameraOffersTheGalleryAlone() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        // A .png accept type also counts as an image, and with the camera denied the chooser
        // carries no capture intents.
        val chooser = choose(webView, params(".png"), camera = false)
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
    }

    @Test
    fun videoAndOtherTypesPickOrGetContentAndANewChooserAnswersTheOldOne() {
        val video = choose(webView, params("video/*"))
        assertEquals(Intent.ACTION_PICK, video.action)
        assertEquals("video/*", video.type)

        // Opening this second chooser answers the first one, still pending, with null.
        val other = choose(webView, params("application/pdf", multiple = true))
        assertEquals(listOf<Array<Uri>?>(null), answers)
        assertEquals(Intent.ACTION_GET_CONTENT, other.action)
        // Any accept type other than image or video opens a get-content of every type.
        assertEquals("*/*", other.type)
        assertTrue(other.hasCategory(Intent.CATEGORY_OPENABLE))
        assertTrue(other.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    }

    @Test
    fun mainResultGivesTheChosenFilesOrNullOnCancel() {
        val one = Uri.parse("content://media/external/file/1")
        answer(choose(webView, params("*/*")), Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), answers.last())

        val two = Uri.parse("content://media/external/file/2")
        // Several picks arrive as ClipData and are passed on in clip order.
        val clip = ClipData.newRawUri("files", one).apply { addItem(ClipData.Item(two)) }
        answer(choose(webView, params("*/*", multiple = true)), Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(one, two), answers.last())

        answer(choose(webView, params("*/*")), Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
        // One answer per chooser, so no chooser answers twice.
        assertEquals(3, answers.size)
    }

    @Test
    fun popupChoosersAndResultsWorkTheSameWay() {
        // The popup's chooser is started by the same activity under the same request code, and its
        // result reaches the popup's callback.
        val popup = WebViewPopup.create(activity, "WebViewPopup", null)!!.webView
        AppHost.idle(500)
        val chooser = choose(popup, params("image/*"), camera = true)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        val one = Uri.parse("content://media/external/images/1")
        answer(chooser, Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), answers.single())

        answer(choose(popup, params("video/*")), Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
    }
}
