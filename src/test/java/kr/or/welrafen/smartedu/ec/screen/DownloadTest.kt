/*
 * Checks how MainActivity turns a WebView download into a DownloadManager request and reports on
 * it. Downloads are fired by calling the listener each WebView registered, and requests and their
 * status are read back from the shadowed DownloadManager. The file name comes from the
 * disposition's filename when given, else from the URL's last path segment, and it is
 * percent-decoded in both cases. The session cookie from CookieManager and the page's user agent
 * go along as headers. Completion is reported from the DOWNLOAD_COMPLETE broadcast only for ids
 * the activity enqueued, and only once for each.
 */
package kr.or.welrafen.smartedu.ec.screen

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import kr.or.welrafen.smartedu.ec.AppHost
import kr.or.welrafen.smartedu.ec.R
import kr.or.welrafen.smartedu.ec.view.WebViewPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * A getter, so each use reads the download service of the activity started for the current
     * test.
     */
    private val downloads get() = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Before
    fun start() {
        activity = AppHost.start(granted = true).get()
        webView = activity.findViewById(R.id.webview)
        // Set before each test so the cookie header of every request can be checked.
        CookieManager.getInstance().setCookie("https://portal.example", "JSESSIONID=abc")
    }

    /**
     * The listener gets a fixed user agent and an octet-stream type, but the request's mime type
     * is expected to follow the file's extension instead.
     */
    private fun download(from: WebView, url: String, disposition: String) =
        shadowOf(from).downloadListener.onDownloadStart(url, "TestAgent", disposition, "application/octet-stream", 10)

    /**
     * Turns the request's header pairs into a map; if a name repeats, the last pair wins.
     */
    private fun headers(id: Long) = shadowOf(downloads.getRequest(id)).requestHeaders.associate { it.first to it.second }

    @Test
    fun mainPageDownloadRequestsTheFileWithTheSessionAndRemembersIt() {
        // The filename in the disposition is percent-encoded and is expected back decoded in the
        // title, the destination and the toast.
        download(webView, "https://portal.example/file/down.do?id=3", "attachment; filename=\"%ED%95%99%EA%B5%90%20%EC%86%8C%EC%8B%9D.pdf\"")
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("학교 소식.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        // The file is saved under the public Downloads directory with its decoded name.
        assertTrue(request.destination.toString().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/학교 소식.pdf"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("JSESSIONID=abc", headers(0)["cookie"])
        assertEquals("TestAgent", headers(0)["User-Agent"])
        assertEquals("'학교 소식.pdf' 파일을 다운로드합니다.", ShadowToast.getTextOfLatestToast())

        // With an empty disposition, the name is taken from the URL's last path segment.
        download(webView, "https://portal.example/files/%EC%95%A8%EB%B2%94_%EC%82%AC%EC%A7%84%EB%AA%A8%EC%9D%8C.jpg", "")
        assertEquals("앨범_사진모음.jpg", shadowOf(downloads.getRequest(1)).title)
        assertEquals("'앨범_사진모음.jp' 파일을 다운로드합니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishedDownloadShowsItsResultOnceForItsOwnIdsOnly() {
        download(webView, "https://portal.example/files/report_2026_final.hwp", "")
        // The status is set on the shadow request before the broadcast, and it decides which toast
        // the broadcast produces.
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(activity.packageName)
        // The broadcast is limited to the app's package, and its id names the first request, which
        // the shadow numbers 0.
        activity.sendBroadcast(Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        AppHost.idle()
        // The completion toast keeps only the first nine characters of the name and adds an
        // ellipsis.
        assertEquals("'report_20...'를(을) 다운로드를 완료했습니다.", ShadowToast.getTextOfLatestToast())

        download(webView, "https://portal.example/files/a.pdf", "")
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_FAILED
        activity.sendBroadcast(Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        AppHost.idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("다운로드에 실패했습니다. ("))

        // From here on no toast may be added, because id 1 was already reported and id 99 was
        // never enqueued.
        val shown = ShadowToast.shownToastCount()
        activity.sendBroadcast(Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        activity.sendBroadcast(Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L))
        AppHost.idle()
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    @Test
    fun belowAndroidQTheStoragePermissionIsAskedFirst() {
        // SDK_INT is faked as Android P only around the download call and restored in finally, so
        // a failing call cannot leak the older version into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            download(webView, "https://portal.example/files/a.pdf", "")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        // Below Q nothing is enqueued at first, and the storage permission is requested under code
        // 10000 instead.
        assertEquals(0, downloads.requestCount)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(10000, asked.requestCode)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions.single())

        // Results are fed straight to the activity, and a grant and a denial each end in a toast
        // of their own.
        activity.onRequestPermissionsResult(10000, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("다시 다운로드받을 파일을 선택해주세요.", ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(10000, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("파일 다운로드를 하려면 권한을 허용하셔야 합니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popupDownloadShowsASnackbarAndAlbumDownloadsCloseThePopup() {
        // The popup opens over the activity, and the clock is advanced 500 ms before its WebView
        // is used.
        val popup = WebViewPopup.create(activity, "WebViewPopup", null)!!
        AppHost.idle(500)
        download(popup.webView, "https://portal.example/files/plan.pdf", "")
        AppHost.idle()
        assertEquals("plan.pdf", shadowOf(downloads.getRequest(0)).title)
        assertEquals("JSESSIONID=abc", headers(0)["cookie"])
        // A popup download reports through a Snackbar instead of a toast, and the popup stays
        // open.
        assertEquals("파일을 다운로드 합니다.", activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
        assertTrue(activity.hasOverlays())

        // An album zip download from the popup is still enqueued, and the popup is gone once the
        // clock moves on 500 ms.
        download(popup.webView, "https://class.portal.example/album/downloadAlbumZipFileAjax.do?id=1", "attachment; filename=album.zip")
        AppHost.idle(500)
        assertEquals("album.zip", shadowOf(downloads.getRequest(1)).title)
        assertFalse(activity.hasOverlays())
    }
}
