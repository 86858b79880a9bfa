/*
 * Hosts the app's main WebView and connects it to Android services: it sets up the page, routes
 * navigations, answers file-chooser and media-permission requests, runs downloads and exposes a
 * JavaScript bridge. On each start it checks the storage permissions through an overlay and
 * TedPermission before handleIntent picks the first page from a push extra, a dynamic link or the
 * portal main page. The file choosers share filePathCallback and cameraImageUri with
 * onActivityResult, which answers request code 101. Downloads share downloadIds with
 * downloadReceiver, which only reacts while the activity is resumed. Popup windows switch the root
 * view's accessibility off and on, and Back closes overlays, walks WebView history, then needs a
 * second press to exit.
 */
package kr.or.welrafen.smartedu.ec.screen

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.deeplink.dynamicLinks
import app.dialog.JsHandlerRegistry
import app.dialog.JsHandlerRegistry.DialogResult
import app.overlay.OverlayController
import app.util.UrlHelper
import app.webview.UrlRouterWebViewClient
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermissionUtil
import com.gun0912.tedpermission.normal.TedPermission
import databinding.MainBinding
import kr.or.welrafen.smartedu.ec.R
import kr.or.welrafen.smartedu.ec.common.base.BaseActivity
import kr.or.welrafen.smartedu.ec.common.base.OverlayListener
import kr.or.welrafen.smartedu.ec.view.WebViewPopup
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : BaseActivity() {

    /**
     * Set by the first back press on a page where exiting is possible, and cleared 1500 ms later
     * by setBackPressed(false); a second press while it is true leaves the activity.
     */
    private var backPressedOnce = false
    private lateinit var binding: MainBinding
    /**
     * Single-Uri callback answered by request code 100 in onActivityResult; it is nulled after one
     * answer, and that branch returns early while it is null.
     */
    private var fileCallback: ValueCallback<Uri?>? = null
    /**
     * Pending answer to the page's current file chooser. onShowFileChooser answers any older one
     * with null before storing the new one, and request code 101 in onActivityResult answers it
     * and clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content Uri of the file the camera app writes into, set by showImageChooser;
     * onActivityResult uses it only when the chooser returns no Intent, which is how a camera
     * capture is told apart from a gallery pick.
     */
    private var cameraImageUri: Uri? = null

    private var downloadManager: DownloadManager? = null
    /**
     * If set, onPageFinished loads it once the current page has finished and then clears it.
     */
    private var pendingUrl: String? = null

    private val tag = MainActivity::class.java.name

    /**
     * Ids returned by DownloadManager.enqueue in downloadListener. The receiver only reports
     * downloads whose id is in this list and removes each id once reported, so downloads started
     * elsewhere produce no toast.
     */
    private var downloadIds: MutableList<Long> = ArrayList()
    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // -1 is the default when the broadcast carries no id, so such broadcasts are ignored.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            Log.d(tag, "$tag onReceive: download id = $downloadId")
            if (downloadId == -1L) return
            // ACTION_NOTIFICATION_CLICKED is also registered in onResume, but it fails this check
            // and has no effect.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                Log.d(tag, "onReceive: ${Gson().toJson(downloadIds)}")
                if (downloadIds.contains(downloadId)) {
                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId)
                    // A null manager or an empty cursor ends the handling without removing the id
                    // from downloadIds.
                    val cursor = downloadManager?.query(query) ?: return
                    if (!cursor.moveToFirst()) { cursor.close(); return }

                    // Both columns come from the single row matched by setFilterById; the reason
                    // code is only shown for a failed download.
                    val status: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    val reason: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        var title: String = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
                        // Titles longer than 10 characters are cut to 9 plus an ellipsis:
                        // "report_final.pdf" (16 characters) becomes "report_fi...".
                        if (title.length > 10) {
                            title = title.substring(0, 9) + "..."
                        }
                        val msg: String = "'" + title + "'를(을) 다운로드를 완료했습니다."
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        val failedMessage: String = "다운로드에 실패했습니다. (" + reason + ")"
                        Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show()
                    }
                    // Closing the cursor and removing the id happen for successful and failed
                    // downloads alike.
                    cursor.close()
                    downloadIds.remove(downloadId)

                    Log.d(tag, "onReceive: ${Gson().toJson(downloadIds)}")
                }
            }
        }
    }

    /**
     * The launched WebViewActivity's result is not used; only the URL the main WebView shows on
     * return is logged.
     */
    private val webViewActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        binding.webview.url?.let { Log.d(tag, "devlog: devlog = $it") }
    }

    /**
     * Handles a new intent delivered to the running activity. The custom push-URL extra wins over
     * click_action, and the value must pass portalUrl, so only paths on the portal host are
     * loaded; a missing or rejected value leaves the current page in place.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val url =
                if (intent.hasExtra("kr.or.welrafen.smartedu.ec.screen.MainActivity.EXTRA_PUSH_URL"))
                    intent.getStringExtra("kr.or.welrafen.smartedu.ec.screen.MainActivity.EXTRA_PUSH_URL")
                else if (intent.hasExtra("click_action"))
                    intent.getStringExtra("click_action")
                else
                    null
            portalUrl(url)?.also { binding.webview.loadUrl(it) }
        }
    }

    /**
     * Settings, both clients, the download listener and the "Android" bridge are all attached
     * here, before onStart loads the first page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.version.text = "3.0.17"

        // Fetched once here; the download listener and the permission result fetch it again only
        // if it is still null.
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        val settings = binding.webview.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // LOAD_NO_CACHE makes every load go to the network instead of the WebView cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ a page served over HTTPS may not load HTTP sub-resources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Together with javaScriptCanOpenWindowsAutomatically, this sends window.open and
        // new-window links to ChromeClient.onCreateWindow instead of navigating the main view.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.textZoom = 100
        settings.mediaPlaybackRequiresUserGesture = false
        // The suffixes are added to the default agent string, so pages can tell they run inside
        // this app and on Android.
        settings.userAgentString = settings.userAgentString.plus(" ,wedorang").plus(" ,os:android")
        binding.webview.webViewClient = WebClient(applicationContext)
        binding.webview.webChromeClient = chromeClient
        binding.webview.setDownloadListener(downloadListener)
        // Page scripts reach JsBridge.nativeBridge through the global name "Android".
        binding.webview.addJavascriptInterface(JsBridge(), "Android")

        // Accessibility delegate 설정
        binding.webview.accessibilityDelegate = View.AccessibilityDelegate()

        // 쿠키 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, a call that exists only from API 21.
            cookieManager.setAcceptThirdPartyCookies(binding.webview, true)
        } else {
            // Below API 21 the sync manager must exist before WebClient.onPageFinished calls
            // CookieSyncManager.getInstance().sync().
            CookieSyncManager.createInstance(mActivity)
        }
    }

    /**
     * Unregistering pairs with the registration in onResume, so download results are only reported
     * while the activity is in the foreground; the catch covers a call made when the receiver is
     * not registered.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter().apply {
            addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // From API 33 the RECEIVER_NOT_EXPORTED flag is passed, so the receiver does not take
            // broadcasts from other apps.
            registerReceiver(downloadReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(downloadReceiver, intentFilter)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every return to the foreground. While any storage permission is missing, an
        // overlay is shown whose PermissionCallback asks for storage plus extra permissions and
        // only then resumes; otherwise handleIntent runs at once. With no intent, the main page is
        // loaded directly.
        intent?.also { intent ->
            val required = permissions + extraPermissions
            Log.d("devlog", "onStart: ${Gson().toJson(required)}")
            // Only the storage permissions gate the start; camera and notification permissions are
            // requested with them but are not checked here.
            if (!TedPermissionUtil.isGranted(*permissions))
                OverlayController.create(mActivity, "", PermissionCallback(required, this, "https://portal.example/main.do"))
            else {
                handleIntent(intent)
            }
        } ?: binding.webview.loadUrl("https://portal.example/main.do")
    }

    /**
     * createTempFile adds its own digits to the "temp_yyyyMMddHHmmss" prefix, so two captures in
     * the same second still get different names; the app-specific Pictures directory needs no
     * storage permission.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        val imageFileName = "temp_$timeStamp"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    // URL 로딩 처리
    private fun handleUri(uri: Uri): Boolean {
        // Returns true when the app takes over the navigation and false when the WebView should
        // load the URL itself. Non-http schemes always return false, and startsWith("http")
        // already matches https.
        val url = uri.toString()
        Log.d(tag, "handlerUri: $url")
        var loaded = false
        if (url.startsWith("http") || url.startsWith("https")) {
            val host = uri.host!!
            // Branch order matters: portal hosts with the listed prefixes are checked first and
            // load in place, video hosts matched by the host-name checks go to an external app,
            // and every other http(s) host opens in WebViewActivity. Example: an "info…" portal
            // host whose path has a myAlarm.do segment asks for notification permission, then
            // returns false so the page still loads here.
            when {
                // 포털의 아래 호스트는 예외처리
                UrlHelper.isPortalHost(host) && (host.startsWith("rang")
                    || host.startsWith("stsso")
                    || host.startsWith("st")
                    || host.startsWith("newrang")
                    || host.startsWith("info")) -> {
                    // pathSegments must hold a segment equal to "myAlarm.do"; a segment that
                    // merely contains it does not match.
                    if (uri.pathSegments.contains("myAlarm.do")) {
                        requestNotificationPermission()
                    }
                }

                host.contains("youtube")
                || host.contains("youtu.be")
                || host.contains(".zoom.us") -> {
                    //유튜브는 다른 브라우저가 설치되어 있다면 브라우저에서 열리도록
                    val sendIntent = Intent(Intent.ACTION_VIEW, uri)
                    // ACTION_VIEW lets the system pick an installed app or browser for the link.
                    startActivity(sendIntent)
                    return true
                }

                else -> {
                    //화이트리스트를 벗어났을 경우 새 창으로 열리도록
                    val intent = Intent(applicationContext, WebViewActivity::class.java)
                    intent.data = uri
                    // loaded = true keeps the main WebView on its current page while
                    // WebViewActivity shows the link.
                    webViewActivityLauncher.launch(intent)
                    loaded = true
                }
            }
        }
        return loaded
    }

    /**
     * Chooses what the main WebView loads. Priority is click_action, then intent data as a dynamic
     * link, else the main page only when the WebView is still empty. Consumed extras and data are
     * removed from the intent, so a later onStart, which calls this again, does not reload them.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        var url = "https://portal.example/main.do"
        when {
            intent.hasExtra("click_action") -> {
                // 푸시 알림을 눌렀을 때 동작 처리
                Log.i(tag, "onStart: 푸시 알림 처리");
                // A click_action rejected by portalUrl falls back to the main page.
                url = portalUrl(intent.getStringExtra("click_action")) ?: url
                binding.webview.loadUrl(url)
                intent.removeExtra("click_action")
            }

            intent.data != null -> {
                Log.i(tag, "onStart: 다이나믹 링크");
                // Resolution is asynchronous; listeners bound to this activity are removed when it
                // stops.
                Firebase.dynamicLinks.getDynamicLink(intent)
                    .addOnSuccessListener(this) { pendingLinkData ->
                        val deepLink = pendingLinkData.link
                        // A resolved result without a deep link loads nothing and leaves
                        // intent.data set.
                        if (deepLink != null) {
                            Log.d(tag, "onStart: deeplink = $deepLink")
                            url = deepLink.toString()
                            binding.webview.loadUrl(url)
                            intent.data = null
                        }
                    }
                    .addOnFailureListener(this) { e ->
                        binding.webview.loadUrl(url)
                        // On failure the main page loads and the data is cleared, so the same link
                        // is not tried again on the next start.
                        intent.data = null
                        Log.w(tag, "getDynamicLink:onFailure", e)
                    }
            }

            else -> {
                // When the WebView already shows a page, returning from another app keeps it.
                val loadedUrl = binding.webview.url
                if (loadedUrl == null
                    || loadedUrl.isEmpty()
                ) binding.webview.loadUrl(url)
            }
        }
    }

    /**
     * Turns a path from a push or notification into a full portal URL, or null. The value must
     * start with '/', '?' or '#', so "/class/list.do" becomes the portal address plus that path,
     * while "class/list.do" or a full URL is rejected; the parsed host must then still equal the
     * portal host.
     */
    private fun portalUrl(path: String?): String? {
        if (path.isNullOrEmpty() || path[0] !in "/?#") return null
        val url = "https://portal.example$path"
        return if (Uri.parse(url).host == "portal.example") url else null
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33; older versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // TedPermission shows the rationale before the request and the denied message after a
        // refusal; a grant needs no further action.
        TedPermission.create()
            .setPermissions(Manifest.permission.POST_NOTIFICATIONS)
            .setRationaleMessage("위두랑 앱에서 새로운 알림을 받기 위해 알림 권한을 허용해야 합니다.")
            .setDeniedMessage("위두랑의 새로운 알림을 받기 위해 알림 권한을 허용해 주세요.")
            .setPermissionListener(
                object : PermissionListener {
                    override fun onPermissionGranted() {
                    }

                    override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
                        // A denial only shows a toast; the page that asked still loads.
                        mActivity.showCenterToast(
                            "위두랑의 새로운 알림을 받기 위해 알림 권한을 허용해 주세요."
                        )
                    }

                })
            .check()
    }

    /**
     * Receives results of intents started with startActivityForResult. 101 is the code every file
     * chooser in ChromeClient uses; 100 answers fileCallback, and 200 reloads the class list after
     * clearing history on success.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        Log.e(
            tag,
            "onActivityResult: requestCode = $requestCode. resultCode $resultCode"
        )
        when (requestCode) {

            // file chooser
            100 -> {
                if (fileCallback == null) return
                var uri: Uri? = null;
                // A cancelled or failed pick gives the page a null Uri.
                if (result != null && RESULT_OK == resultCode) {
                    uri = result.data
                }
                fileCallback?.onReceiveValue(uri)
                fileCallback = null
            }

            101 -> {
                // asset chooser

                if (resultCode != RESULT_OK) {
                    // A cancelled chooser answers the page with null and clears the callback, so
                    // the null check below returns.
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }

                if (filePathCallback == null) {
                    return
                }

                var results: Array<Uri>? = null

                // parseResult returns the Intent's data Uri as a one-item array, or null when
                // there is no Intent or it has no data Uri, as with a camera capture that returns
                // no Intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, result)
                }

                if (results != null) {
                    filePathCallback?.onReceiveValue(results)
                } else {
                    // Fallback: every clipData item when an Intent came back, otherwise the photo
                    // the camera wrote to cameraImageUri.
                    val list = ArrayList<Uri>()

                    if (result != null) {
                        result.clipData?.let { clipData ->
                            val size = clipData.itemCount
                            if (size > 0) {
                                // Example: three gallery picks delivered only as clipData give a
                                // three-item array; a capture returning no Intent gives a one-item
                                // array with cameraImageUri, which is then cleared. An Intent with
                                // neither data nor clipData yields an empty array.
                                repeat(size) { idx ->
                                    clipData.getItemAt(idx).uri?.let(list::add)
                                }
                            }
                        }
                    } else if (cameraImageUri != null) {
                        cameraImageUri?.let(list::add)
                        cameraImageUri = null
                    }

                    results = list.toTypedArray()
                    Log.e(tag, "onActivityResult: result = ${Gson().toJson(results)}")
                    filePathCallback?.onReceiveValue(results)
                }
                // Cleared on every path that reaches here, so the next onShowFileChooser starts
                // fresh.
                filePathCallback = null
            }

            200 -> {
                if (resultCode == RESULT_OK) {
                    binding.webview.clearHistory()
                    binding.webview.loadUrl("https://portal.example/class/myClassList.do")
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Order: close the top overlay, then go back in WebView history, then require a second press
     * within 1500 ms to exit. On a URL containing "main.do", history is skipped, so the main page
     * never goes back to earlier pages.
     */
    override fun onBackPressed() {
        if (hasOverlays())
            hideTopOverlay()
        else {
            if ((binding.webview.url ?: "").contains("main.do")) {
                if (backPressedOnce)
                    super.onBackPressed()
                else {
                    backPressedOnce = true
                    Toast.makeText(this, "'뒤로' 버튼을 한번 더 누르면 앱을 종료됩니다.", Toast.LENGTH_SHORT).show()
                    // The reset is posted to this thread's looper; after 1500 ms the first press
                    // no longer counts.
                    Handler().postDelayed({ setBackPressed(false) }, 1500)
                }
            } else {
                if (binding.webview.canGoBack())
                    binding.webview.goBack()
                else {
                    if (backPressedOnce)
                        super.onBackPressed()
                    else {
                        backPressedOnce = true
                        Toast.makeText(this, "'뒤로' 버튼을 한번 더 누르면 앱을 종료됩니다.", Toast.LENGTH_SHORT).show()
                        Handler().postDelayed({ setBackPressed(false) }, 1500)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // 10000 is the code downloadListener uses when it stops to ask for
            // WRITE_EXTERNAL_STORAGE; that download was never queued, so a grant only asks the
            // user to pick the file again.
            10000 -> {
                //requestCode 10000; download file
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "다시 다운로드받을 파일을 선택해주세요.", Toast.LENGTH_SHORT).show()
                    if (downloadManager == null)
                        downloadManager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                } else
                    Toast.makeText(
                        applicationContext,
                        "파일 다운로드를 하려면 권한을 허용하셔야 합니다.",
                        Toast.LENGTH_LONG
                    ).show()
            }
        }
    }

    /**
     * Called by the WebView for responses it does not display. The file name comes from
     * UrlHelper.resolveFileName and is URL-decoded, then a DownloadManager request is built with
     * the WebView's cookies, user agent and referrer, so the server sees the same session as the
     * page.
     */
    private val downloadListener =
        DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val fileName = URLDecoder.decode(
                UrlHelper.resolveFileName(
                    url,
                    contentDisposition
                ), "UTF-8"
            )
            var file = fileName
            // substringAfterLast returns the whole name when there is no dot, so "README" is
            // looked up as an extension and usually gives a null mime type.
            val extension = file.substringAfterLast(".")
            // Infer mimetype from file extension and set it in the request.
            val extensionMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                addRequestHeader("User-Agent", userAgent)
                addRequestHeader("Referer", binding.webview.originalUrl)
                setMimeType(extensionMimeType)
                setTitle(file)
                setDescription("파일 다운로드")
                setAllowedOverMetered(true)
                // The system notification stays visible while running and after completion.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The decoded name is used as the file name under the public Downloads directory.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            // 다운로드 요청
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (downloadManager == null)
                    downloadManager =
                        getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                // The id is kept so downloadReceiver reports this download when it finishes.
                downloadIds.add(downloadManager!!.enqueue(request))
                // The toast name is cut to 10 characters without an ellipsis: "report_final.pdf"
                // shows as "report_fin".
                if (file.length > 10) file = file.substring(0, 10)
                Toast.makeText(
                    applicationContext,
                    "'$file' 파일을 다운로드합니다.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // This download is dropped; onRequestPermissionsResult for code 10000 only
                    // asks the user to start it again.
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        10000
                    )
                    return@DownloadListener
                }
                if (downloadManager == null)
                    downloadManager =
                        getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                downloadIds.add(downloadManager!!.enqueue(request))
                if (file.length > 10) {
                    file = file.substring(0, 10)
                }
                Toast.makeText(
                    applicationContext,
                    "'$file' 파일을 다운로드합니다.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    /**
     * URL routing comes from UrlRouterWebViewClient; this subclass persists cookies, hides the
     * loading view and sends both shouldOverrideUrlLoading overloads through handleUri first.
     */
    inner class WebClient(context: Context) : UrlRouterWebViewClient(context) {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.d(tag, "onPageFinished: url = $url")
            // Cookies are written to persistent storage after each page, so they survive a restart
            // of the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance()
                .flush() else CookieSyncManager.getInstance().sync()

            if (binding.loading.visibility == View.VISIBLE) binding.loading.visibility = View.GONE
            pendingUrl?.let { view.loadUrl(it); pendingUrl = null }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // When handleUri returns false, the parent router decides.
            if (handleUri(Uri.parse(url))) return true
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // This overload is the one called on API 24+; the String overload covers older
            // versions.
            if (request?.url?.let { handleUri(it) } == true) return true
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * Listener for the permission overlay opened in onStart. Whatever the overlay returns, it
     * starts a TedPermission request for the combined list it was given and hands the outcome to
     * PermissionResultListener with the fallback URL.
     */
    class PermissionCallback(
        private val permissions: Array<String>,
        private val activity: MainActivity,
        private val url: String,
    ) : OverlayListener {
        override fun onResult(key: String, result: DialogResult, data: Any?) {
            val deniedRequiredPermissions: List<String?> =
                TedPermissionUtil.getDeniedPermissions(*MainActivity.permissions)
            Log.e(
                "devlog",
                "onOverlayAction: deniedRequiredPermissions = ${
                    Gson().toJson(
                        deniedRequiredPermissions
                    )
                }"
            )
            var deniedPermissionsMessage = "\n"
            for (permission in deniedRequiredPermissions) {
                when (permission) {
                    Manifest.permission.READ_MEDIA_IMAGES -> {
                        deniedPermissionsMessage += "사진 및 동영상 접근 권한\n"
                    }
                    Manifest.permission.READ_MEDIA_AUDIO -> {
                        deniedPermissionsMessage += "음악 및 오디오 접근 권한\n"
                    }
                    Manifest.permission.CAMERA -> {
                        deniedPermissionsMessage += "카메라 권한"
                    }
                    Manifest.permission.READ_EXTERNAL_STORAGE -> {
                        deniedPermissionsMessage += "저장공간(읽기) 권한\n"
                    }
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        deniedPermissionsMessage += "저장공간(쓰기) 권한\n"
                    }
                }
            }

            // Requests every permission from the constructor, storage and extra alike.
            TedPermission.create()
                .setPermissionListener(
                    PermissionResultListener(activity, url)
                )
                .setPermissions(*permissions)
                .check()
        }

        /**
         * Decides how the start goes on after the request: a grant resumes normal intent handling,
         * while a denial ends the activity only if a storage permission is among the denied ones.
         */
        class PermissionResultListener(
            private val activity: MainActivity,
            private val url: String,
        ) : PermissionListener {
            override fun onPermissionGranted() {
                // Reads activity.intent at this moment, so extras consumed earlier are not
                // replayed.
                activity.handleIntent(activity.intent)
            }

            override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
                if (deniedPermissions == null) {
                    // Inside run the receiver is the WebView, so url means its current URL; the
                    // fallback URL loads only when the WebView has no page yet.
                    activity.binding.webview.run {
                        if (url.isNullOrEmpty()) loadUrl(this@PermissionResultListener.url)
                    }

                } else {
                    Log.d(
                        "devlog",
                        "onPermissionDenied: ${Gson().toJson(deniedPermissions)}"
                    )
                    var required = false
                    for (permission in deniedPermissions) {
                        // Only storage permissions count as required; a refused camera or
                        // notification permission alone lets the app go on.
                        if (MainActivity.permissions.contains(permission)) {
                            required = true
                            break
                        }
                    }

                    if (required) {
                        activity.mActivity.showCenterToast(
                            "필수 권한을 허용하지 않아 앱을 사용할 수 없습니다."
                        )
                        // With a required permission missing, no page is loaded and the activity
                        // closes after the toast.
                        activity.mActivity.finish()
                    } else {
                        activity.binding.webview.run {
                            if (url.isNullOrEmpty()) loadUrl(this@PermissionResultListener.url)
                        }
                    }
                }
            }

        }
    }

    //  Javascript util Interface
    inner class JsBridge {
        /**
         * Called by page scripts as Android.nativeBridge(what, args, extra) on a WebView
         * background thread, not the main thread. Every handler in JsHandlerRegistry whose name
         * equals what, ignoring case, runs with the activity, WebView, args and extra, in the
         * registry's iteration order; a null what does nothing.
         */
        @JavascriptInterface
        fun nativeBridge(what:String?, args: String?, extra: String?) {
            what?.also {
                JsHandlerRegistry.handlers.forEach { handler ->
                    if (handler.name.equals(it, true))
                        handler.handle(mActivity, binding.webview, args, extra)
                }
            }
        }
    }

    /**
     * Created with the activity; onCreate installs it on the WebView.
     */
    private val chromeClient: WebChromeClient = ChromeClient()

    inner class ChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMsg: ConsoleMessage?) : Boolean {
            consoleMsg?.also { Log.i(tag, "onConsoleMessage: ${it.messageLevel()} ::: ${it.message()}") }
            return super.onConsoleMessage(consoleMsg)
        }

        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
        }

        // Hosts new windows in a WebViewPopup overlay. The transport's webView must be set before
        // sendToTarget, which tells the WebView to load the new window into it. While the popup is
        // up, the main view's descendants are hidden from accessibility services;
        // OverlayAccessibilityListener restores them when the overlay reports a result.
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            Log.d(tag, "onCreateWindow: isdialog: $isDialog, isUserGesture = $isUserGesture")
            Log.d(tag, "onCreateWindow: ${view.hitTestResult.extra}")
            try {
                // IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS exists only from API 19, so
                // older versions hide just the root.
                binding.root.importantForAccessibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS else View.IMPORTANT_FOR_ACCESSIBILITY_NO
                val popup = WebViewPopup.create(mActivity, WebViewPopup::class.java.simpleName, OverlayAccessibilityListener(this@MainActivity)) as WebViewPopup
                (resultMsg.obj as WebView.WebViewTransport).webView = popup.webView
                resultMsg.sendToTarget()

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }

        // Restores accessibility for the main content; the key, result kind and data are ignored.
        inner class OverlayAccessibilityListener(private val activity: MainActivity) : OverlayListener {
            override fun onResult(key: String, result: DialogResult, data: Any?) {
                activity.binding.root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            // Grants every requested resource, such as camera or microphone, only to pages whose
            // origin host UrlHelper accepts as a portal host; every other origin is denied.
            if (UrlHelper.isPortalHost(request.origin.host)) request.grant(request.resources) else request.deny()
        }


        // Returning true means filePathCallback will be answered later; false cancels the request.
        // Accept types pick the path: image types ask for CAMERA and then always show the gallery
        // chooser, video types open the video picker, and anything else opens a generic picker.
        // All paths use request code 101.
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Log.e(tag, "onShowFileChooser: start")
            if (fileChooserParams == null) return false
            try {
                // The previous pending request is finished with null before the new callback is
                // stored.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                val multiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE

                // indexOf matches whole entries only, so an accept list of just "image/png"
                // matches neither condition and falls through to the generic picker.
                if (fileChooserParams.acceptTypes.indexOf(".png") != -1
                    || fileChooserParams.acceptTypes.indexOf("image/*") != -1
                ) {
                    //사진 관련 권한요청
                    TedPermission.create()
                        .setPermissions(Manifest.permission.CAMERA)
                        .setDeniedMessage("사진 촬영하여 사진을 업로드하기 위해 카메라 권한이 필요합니다.")
                        .setPermissionListener(ChooserPermissionListener(multiple))
                        .check()
                } else if (fileChooserParams.acceptTypes.indexOf(".avi") != -1
                    || fileChooserParams.acceptTypes.indexOf("video/*") != -1
                ) {
                    // 동영상 파일을 가져오기 위한 코드
                    val videoIntent =
                        Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        )
                    videoIntent.setType("video/*")
                    if (multiple) videoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    startActivityForResult(videoIntent, 101)
                } else {
                    // On API 19+ ACTION_GET_CONTENT with CATEGORY_OPENABLE lists any file that can
                    // be opened as a stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.setType("*/*")
                        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        try {
                            startActivityForResult(
                                intent, 101
                            )
                        } catch (ex: ActivityNotFoundException) {
                            ex.printStackTrace()
                        }
                    } else {
                        // Below API 19 a dialog lets the user choose between a picture picker and
                        // an audio picker.
                        val items = arrayOf<CharSequence>(
                            resources.getString(R.string.webview_file_select_picture),
                            resources.getString(R.string.webview_file_select_music)
                        )
                        val builder: AlertDialog.Builder = AlertDialog.Builder(mActivity)
                        builder.setTitle(resources.getString(R.string.webview_file_select))
                        builder.setItems(
                            items
                        ) { dialog, item ->
                            if (item == 0) {
                                // 사진 파일을 가져오기 위한 코드
                                val pictureIntent = Intent(Intent.ACTION_PICK)
                                pictureIntent.setType("video/*, image/*")
                                if (multiple) pictureIntent.putExtra(
                                    Intent.EXTRA_ALLOW_MULTIPLE,
                                    true
                                )
                                startActivityForResult(
                                    pictureIntent,
                                    101
                                )
                            } else {
                                // 음악 파일을 가져오기 위한 코드
                                val soundIntent =
                                    Intent(
                                        Intent.ACTION_PICK,
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                    )
                                if (multiple) soundIntent.putExtra(
                                    Intent.EXTRA_ALLOW_MULTIPLE,
                                    true
                                )
                                startActivityForResult(
                                    soundIntent,
                                    101
                                )
                            }
                        }
                        builder.create().show()
                    }
                }
            } catch (e: Exception) {
                // Any failure while setting up clears the stored callback and returns false, so
                // the WebView cancels the request.
                e.printStackTrace()
                this@MainActivity.filePathCallback = null
                return false
            }
            return true
        }

        // This and the other JS dialog overrides defer to the default WebChromeClient behaviour.
        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            return super.onJsAlert(view, url, message, result)
        }

        override fun onJsConfirm(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            return super.onJsConfirm(view, url, message, result)
        }

        override fun onJsPrompt(
            view: WebView?,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult?
        ): Boolean {
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }

        override fun onJsBeforeUnload(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            return super.onJsBeforeUnload(view, url, message, result)
        }

        // Builds a system chooser around a gallery pick and, when CAMERA is granted, adds a
        // capture intent as an extra option. Both return to onActivityResult with code 101, where
        // a capture is recognised through cameraImageUri.
        private fun showImageChooser(multiple: Boolean) {
            val galleryIntent: Intent =
                Intent(Intent.ACTION_PICK)
                    .setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "vnd.android.cursor.dir/image"
                    )

            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            val chooserIntent =
                Intent
                    .createChooser(
                        galleryIntent,
                        "사진 가져올 방법을 선택하세요."
                    )
            // Without camera permission the chooser offers the gallery only.
            if (TedPermissionUtil.isGranted(Manifest.permission.CAMERA)) {
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                var photoUri: Uri? = null
                if (camera.resolveActivity(packageManager) != null) {
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // 사진을 저장할 파일이 만들어진 경우에만 계속한다.
                    if (photoFile != null) {
                        // The authority must match a FileProvider declared as the package name
                        // plus ".provider"; the content Uri lets the camera app write into the
                        // app's own file.
                        photoUri = FileProvider.getUriForFile(
                            applicationContext,
                            "${applicationContext.packageName}.provider",
                            photoFile
                        )
                        Log.e(tag, "openCamera: photoUri = $photoUri")
                        // Stored before launch; onActivityResult reads it and clears it.
                        this@MainActivity.cameraImageUri = photoUri
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    }
                }
                // The camera intent is added even when no photo file was made, in which case it
                // carries no EXTRA_OUTPUT.
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    arrayOf<Intent>(camera)
                )
            }
            startActivityForResult(
                chooserIntent,
                101
            )
        }

        // Grant and denial both open the chooser; a denial only drops the camera option, since
        // showImageChooser checks the permission again.
        inner class ChooserPermissionListener(val multiple: Boolean) : PermissionListener {
            override fun onPermissionGranted() {
                showImageChooser(multiple)
            }

            override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
                showImageChooser(multiple)
            }
        }
    }

    /**
     * Called by the delayed reset in onBackPressed.
     */
    fun setBackPressed(backPressed: Boolean) {
        backPressedOnce = backPressed
    }

    @Suppress("Const")
    companion object {
        /**
         * Chosen once by API level: 33+ asks for the granular media permissions, 30–32 for read
         * access only, older versions for both write and read.
         */
        private val storagePermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        else
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

        /**
         * Requested together with the storage permissions but not needed to keep the app open;
         * POST_NOTIFICATIONS is included only from API 33.
         */
        private val extraPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA
            )
        else arrayOf(
            Manifest.permission.CAMERA
        )

        /**
         * The required set: onStart checks it, and a denial of any of these in
         * PermissionResultListener finishes the activity.
         */
        val permissions: Array<String>
            get() = storagePermissions
    }
}
