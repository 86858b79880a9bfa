/*
 * Shows a web page inside an overlay popup and decides, link by link, whether a navigation stays
 * in the WebView, opens an external app or custom tab, or closes the popup in favour of another
 * screen. The create factory configures the WebView with its page client, chrome client, download
 * listener and script bridge, then shows the overlay. Each navigation first refreshes the
 * isRangHost flag and then goes through handleUrl, which reads that flag, so the two calls must
 * stay in that order. File uploads start in the chrome client with request code 101 and finish in
 * onActivityResult, which hands the picked URIs to the callback stored in between. Every way of
 * closing goes through finishWithOk, and onHide then destroys the WebView.
 */
package kr.or.welrafen.smartedu.ec.view

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleObserver

import app.dialog.JsHandlerRegistry
import app.util.UrlHelper
import app.webview.PopupChromeClient as BaseChromeClient
import app.webview.UrlRouterWebViewClient

import com.google.gson.Gson

import com.google.android.material.snackbar.Snackbar

import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermissionUtil
import com.gun0912.tedpermission.normal.TedPermission

import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kr.or.welrafen.smartedu.ec.R
import kr.or.welrafen.smartedu.ec.common.base.BaseActivity
import kr.or.welrafen.smartedu.ec.common.base.BaseOverlayView
import kr.or.welrafen.smartedu.ec.common.base.OverlayListener
import kr.or.welrafen.smartedu.ec.screen.WebViewActivity

import databinding.PopupBinding

/**
 * An overlay view whose only content is the inflated popup layout with a title, close button and
 * WebView; its onClick is empty, so clicks are handled by the listener set in initWebView.
 */
class WebViewPopup(
    context: Context,
    key: String,
    overlayAction: OverlayListener?
) : BaseOverlayView(context, key, overlayAction), View.OnClickListener, LifecycleObserver {
    private val tag = "WebViewPopup"

    /**
     * Gets at most one URI when a result with request code 100 arrives, and is cleared after that
     * one delivery.
     */
    private var singleUploadCallback: ValueCallback<Uri?>? = null
    /**
     * Holds the callback from the latest file chooser. WebView expects exactly one onReceiveValue
     * per chooser, so a pending callback is answered with null before it is replaced, and it is
     * cleared once a 101 result is delivered.
     */
    private var multiUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the temp file that a camera capture writes into; onActivityResult uses
     * it when a 101 result comes back with no intent data.
     */
    private var cameraPhotoUri: Uri?=null
    /**
     * Set by checkRangHost for the URL being handled; when false, handleUrl sends any URL that has
     * a host to a custom tab and closes the popup.
     */
    private var isRangHost:Boolean = false
    /**
     * Once set, it is never reset for the life of this popup, so every later link that is neither
     * kakaotalk nor the chat host loads inside the WebView.
     */
    private var isSocialPopup = false

    companion object {
        private val externalHosts = arrayListOf(
            "padlet.com",
            "docs.google.com",
            "zoom.us",
            "itch.io",
        )

        /**
         * initWebView returns true on every path, so this returns the view in practice. The
         * WebView is configured before showOverlay, so its clients are attached before the view
         * appears, and focus is requested only after the animation ends.
         */
        fun create(context: BaseActivity, key: String, overlayAction: OverlayListener?): WebViewPopup? {
            val view = WebViewPopup(context, key, overlayAction)
            return if (view.initWebView()) {
                with(view) {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    context.showOverlay(key, this)
                    animateOut {
                        requestFocus()
                    }
                    this
                }
            }
            else null
        }
    }

    /**
     * Inflated on first access, which happens in initWebView. After onHide the WebView it holds
     * has been destroyed and must not be used again.
     */
    private val binding by lazy {
        PopupBinding.inflate(LayoutInflater.from(context))
    }

    override fun onClick(v: View) {
    }

    val webView get() = binding.webview

    /**
     * The name is temp_ plus a 14-digit timestamp; createTempFile adds random digits before .jpg,
     * so two captures in the same second still get distinct files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("temp_$timeStamp", ".jpg", storageDir)
    }

    override fun onHide() {
        super.onHide()

        // The WebView is taken out of its container before destroy() so that no destroyed WebView
        // is left in the view tree.
        with(binding) {
            container.removeView(webview)
            webview.removeAllViews()
            webview.destroy()
        }
    }

    /**
     * Returns true when the navigation was handled away from this WebView or replaced by another
     * load, and false to let the WebView load the URL itself.
     */
    private fun handleUrl(url: Uri): Boolean {
        if(url.scheme == "kakaotalk") {
            // With URI_INTENT_SCHEME the URL is parsed into an Intent; a null resolveActivity
            // means no installed app can take it.
            val intent = Intent.parseUri(url.toString(),  Intent.URI_INTENT_SCHEME)
            if (intent.resolveActivity(mActivity.packageManager) != null) {
                mActivity.startActivity(intent)
                Log.d(tag, "ACTIVITY: ${intent.`package`}")
                return true
            } else {
                // Returns true even when there is no fallback extra, so the WebView never tries to
                // load the kakaotalk scheme itself.
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                if (fallbackUrl != null) {
                    binding.webview.loadUrl(fallbackUrl)
                    Log.d(tag, "FALLBACK: $fallbackUrl")
                }
                return true
            }
        } else {
            // The popup is closed first, and then WebViewActivity opens with the same URL as its
            // data.
            if (url.host == "chat.portal.example") {
                val intent = Intent(mActivity, WebViewActivity::class.java)
                intent.data = url
                finishWithOk()
                mActivity.startActivity(intent)
                return true
            }

            // Matches only a whole path segment; for example /x/socialpopup.do matches, but
            // socialpopup.do?a=1 does too, since the query is not part of the path.
            if(url.pathSegments.contains("socialpopup.do")) {
                isSocialPopup = true
            }

            if(isSocialPopup) {
                return false
            }

            // Pages outside the class site open in a custom tab
            if (url.host != null && !isRangHost) {
                val builder = CustomTabsIntent.Builder()
                with(builder) {
                    setInstantAppsEnabled(false)
                    setShowTitle(true)
                    setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                }
                builder.build().launchUrl(mActivity, url)
                finishWithOk()
                return true
            }
        }

        return false
    }

    private fun initWebView(): Boolean {
        // The layout fills the overlay in both directions.
        addView(binding.root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        binding.closeButton.setOnClickListener(::onCloseClick)

        with(binding.webview.settings) {
            // JavaScript, pop-up windows and DOM/database storage are turned on for the hosted
            // pages.
            setSupportZoom(false)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            domStorageEnabled = true
            databaseEnabled = true
            // Every load is fetched from the network instead of the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE

            // HTTP subresources on HTTPS pages are blocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // A fixed 100 keeps page text from scaling with the system font size.
            textZoom = 100
            mediaPlaybackRequiresUserGesture = false
            val originAgent = userAgentString
            Log.d(tag, "onCreate: originAgent = $originAgent")
            // The cleaned agent gets the marker " Wedorang, os:android " appended, trailing space
            // included.
            userAgentString = "${cleanUserAgent(originAgent)} Wedorang, os:android "
            Log.d(tag, "init: userAgent = $userAgentString")
        }

        binding.webview.webViewClient = PopupWebViewClient(mActivity.applicationContext)
        binding.webview.webChromeClient = PopupChromeClient(mActivity)
        binding.webview.setDownloadListener(downloadListener)
        // Pages reach JsBridge as window.Android, e.g. Android.nativeBridge(name, json,
        // callbackName).
        binding.webview.addJavascriptInterface(JsBridge(), "Android")
        return true
    }

    /**
     * This is a property initializer, so it runs while the object is built and is already set when
     * create later calls initWebView.
     */
    private val downloadListener = DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
        handleDownload(url, userAgent, contentDisposition, mimetype, contentLength);
    }

    /**
     * Example: a resolved name "report%20v2.pdf" decodes to "report v2.pdf", the extension is
     * "pdf", and the MIME type is looked up from it. A name without a dot makes substringAfterLast
     * return the whole name as the extension.
     */
    private fun handleDownload(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        Log.d(tag, "onDownloadStart")
        val filename = URLDecoder.decode(UrlHelper.resolveFileName(url, contentDisposition), "UTF-8")
        val fileExt = filename.substringAfterLast(".")
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)

        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimeType)
        // DownloadManager fetches the file outside the WebView, so the WebView's cookies and agent
        // are copied onto the request so the server sees the same session.
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
        request.addRequestHeader("User-Agent", userAgent)
        request.addRequestHeader("Referer", binding.webview.originalUrl)
        request.setTitle(filename)
        request.setDescription("파일 다운로드")

        request.setAllowedOverMetered(true)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // The file is written under the public Downloads folder with the decoded name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)

        // From Android Q on, the public Downloads write needs no storage permission. Below Q, if
        // the permission is missing, only the permission request with code 10000 is made and this
        // call does not enqueue the request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val dm = mActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Snackbar.make(binding.root, "파일을 다운로드 합니다.", Snackbar.LENGTH_SHORT).show()
        } else {
            if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    mActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    10000
                )
            } else {
                val dm = mActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Snackbar.make(binding.root, "파일을 다운로드 합니다.", Snackbar.LENGTH_SHORT).show()
            }
        }

        // Downloads from these endpoints close the popup
        val fileDownloadPaths = listOf(
            "downloadAlbumZipFileAjax.do",
            "downloadS3AlbumZipFile.do",
            "linkFileDownload.do"
        )

        // True when any path segment equals one of the names above; the popup then closes whether
        // or not the request was enqueued.
        val downloadFunction = Uri.parse(url).pathSegments.any { it in fileDownloadPaths }
        if (downloadFunction) {
            finishWithOk()
        }
    }

    // Removes the WebView build and version markers from the default user agent
    private fun cleanUserAgent(defaultAgent: String): String {
        return defaultAgent.replace(Regex("Build/.+; wv"), "")
            .replace(Regex("Version/.+? "), "")
    }

    fun checkRangHost(uri:Uri) {
        // This is a substring test, so subdomains also match. The second host is needed because
        // "class4.portal.example" does not contain "class.portal.example". A null host gives
        // false.
        isRangHost = uri.host?.contains("class.portal.example") == true || uri.host?.contains("class4.portal.example") == true
    }

    /**
     * Dispatches on request code: 100 is the single-URI upload, 101 is the chooser upload, and 200
     * reloads the class list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            100 -> {
                if (singleUploadCallback == null) {
                    return
                }
                // A canceled result or missing intent delivers null, which tells the page that no
                // file was chosen.
                val result: Uri? = if (intent != null && resultCode == Activity.RESULT_OK) intent.data else null
                singleUploadCallback?.onReceiveValue(result)
                singleUploadCallback = null
            }
            101 -> {
                // On cancel, the callback is answered with null and cleared, so the check below
                // returns and the page's file input keeps working.
                if (resultCode != Activity.RESULT_OK) {
                    if (multiUploadCallback != null) {
                        multiUploadCallback!!.onReceiveValue(null)
                    }
                    multiUploadCallback = null
                }
                if (multiUploadCallback == null) {
                    return
                }
                var results: Array<Uri>? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // parseResult gives null when the result is not OK or the intent has no data,
                    // which is the usual case after a camera capture with EXTRA_OUTPUT.
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                }
                if (results == null) {
                    val uris = ArrayList<Uri>()
                    // With no intent at all, the only possible result is the camera file, and its
                    // URI is used once and then dropped.
                    if (intent == null) {
                        // If there is not data, then we may have taken a photo
                        if (cameraPhotoUri != null) {
                            uris.add(cameraPhotoUri!!)
                        }
                        cameraPhotoUri = null
                    } else {
                        // Only clipData is read here, so an intent that has no clipData delivers
                        // an empty array.
                        val clipData = intent.clipData
                        if (clipData != null) {
                            val itemCount = clipData.itemCount
                            if (itemCount > 0) {
                                for (i in 0 until itemCount) {
                                    val item = clipData.getItemAt(i)
                                    val uri = item.uri
                                    if (uri != null) uris.add(uri)
                                }
                            }
                        }
                    }

                    results = uris.toTypedArray()

                    Log.e(tag, "onActivityResult: result = ${Gson().toJson(results)}")
                    multiUploadCallback?.onReceiveValue(results);
                } else {
                    multiUploadCallback?.onReceiveValue(results)
                }
                multiUploadCallback = null
            }
            200 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // History is cleared first, so Back cannot return to the page shown before the
                    // class list.
                    binding.webview.clearHistory()
                    binding.webview.loadUrl("https://class.portal.example/class/myClassList.do")
                }
            }
        }
    }

    /**
     * Runs the closing animation, then hides this overlay by its key and reports OK to the
     * listener. The close button, window.close, routing away and album downloads all close the
     * popup this way.
     */
    private fun finishWithOk() {
        animateIn {
            mActivity.hideOverlay(key)
            mOverlayAction?.onResult(key, JsHandlerRegistry.DialogResult.OK, null)
        }
    }

    private fun onCloseClick(view: View) {
        finishWithOk()
    }

    inner class JsBridge {
        @JavascriptInterface
        fun nativeBridge(name: String?, json: String?, jsFn: String?) {
            // Called on WebView's JavaScript thread. A null name does nothing, and every
            // registered handler whose name matches, ignoring case, runs in list order.
            name?.let { name ->
                JsHandlerRegistry.handlers.forEach {
                    if(it.name.equals(name, true)) {
                        it.handle(mActivity, binding.webview, json, jsFn)
                    }
                }
            }
        }
    }

    inner class PopupWebViewClient(context: Context) : UrlRouterWebViewClient(context) {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d(tag, "onPageStarted: $tag ::: url = $url")
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            Log.d(tag, "onPageFinished: $tag ::: url = $url")
            super.onPageFinished(view, url)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stored cookies are written out after each page, so later requests such as
                // downloads see the current session.
                CookieManager.getInstance().flush()
            } else {
                CookieSyncManager.getInstance().sync()
            }
            // Rechecked on finish, so a redirect that ends on a class host updates the flag before
            // the next tap.
            checkRangHost(Uri.parse(url))
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            Log.d(tag, "shouldOverrideUrlLoading LOLLIPOP: ${request?.url}")
            // The flag must be set for this URL before handleUrl reads it.
            checkRangHost(request!!.url)
            if (handleUrl(request.url)) return true
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * The string form returns handleUrl's answer directly, without the superclass routing.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            checkRangHost(Uri.parse(url))
            return handleUrl(Uri.parse(url))
        }
    }

    inner class PopupChromeClient(baseActivity: BaseActivity) : BaseChromeClient(baseActivity) {

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            with(binding.title) {
                // An empty or missing page title shows the fixed default text instead.
                text = if(title.isNullOrEmpty()) "우리 위두랑(Wedorang) 하자!" else title
            }
            title?.takeIf { it.isNotEmpty() }?.let {
                binding.title.text = it
            }
        }

        override fun onCloseWindow(window: WebView?) {
            // The popup closes before the base class handles the window close.
            finishWithOk()
            super.onCloseWindow(window)
        }

        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            Log.e(tag, "onShowFileChooser: start")
            if(fileChooserParams != null) {
                try {
                    if (multiUploadCallback != null) {
                        multiUploadCallback!!.onReceiveValue(null)
                    }
                    multiUploadCallback = filePathCallback

                    val multiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE

                    if (fileChooserParams.acceptTypes.indexOf(".png") == -1 &&
                        fileChooserParams.acceptTypes.indexOf("image/*") == -1
                    ) {
                        if (fileChooserParams.acceptTypes.indexOf(".avi") == -1 &&
                            fileChooserParams.acceptTypes.indexOf("video/*") == -1
                        ) {
                            // On KitKat and later, a content picker for any type is used; on older
                            // versions the user chooses between pictures and music in a dialog.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                val intent = Intent(Intent.ACTION_GET_CONTENT)
                                intent.type = "*/*"
                                if (multiple) {
                                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                                }
                                intent.addCategory(Intent.CATEGORY_OPENABLE)

                                try {
                                    activity.startActivityForResult(intent, 101)
                                } catch (e: ActivityNotFoundException) {
                                    e.printStackTrace()
                                }
                            } else {
                                val media = arrayOf<CharSequence>(
                                    resources.getString(R.string.webview_file_select_picture),
                                    resources.getString(R.string.webview_file_select_music)
                                )
                                val builder = AlertDialog.Builder(activity)
                                builder.setTitle(resources.getString(R.string.webview_file_select))
                                builder.setItems(media) { dialog: DialogInterface?, idx: Int ->
                                    if (idx == 0) {
                                        val i = Intent(Intent.ACTION_PICK)
                                        i.type = "video/*, image/*"
                                        if (multiple) {
                                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                                        }
                                        activity.startActivityForResult(i, 101)
                                    } else {
                                        val i = Intent(
                                            Intent.ACTION_PICK,
                                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                        )
                                        if (multiple) {
                                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                                        }
                                        activity.startActivityForResult(i, 101)
                                    }
                                }
                                builder.create().show()
                            }
                        } else {
                            val i = Intent(Intent.ACTION_PICK)
                            i.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
                            if (multiple) {
                                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            }
                            activity.startActivityForResult(i, 101)
                        }
                    } else {
                        // Both the granted and denied outcomes open the picker; only the camera
                        // option depends on the permission.
                        TedPermission.create()
                            .setPermissions(Manifest.permission.CAMERA)
                            .setRationaleMessage("사진 촬영하여 사진을 업로드하기 위해 카메라 권한이 필요합니다.")
                            .setPermissionListener(PermissionCallback(multiple))
                            .check()
                    }
                    // Returning true promises WebView that the stored callback will be answered
                    // later from onActivityResult.
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    // On failure, the callback is dropped unanswered and false tells WebView the
                    // chooser was not shown.
                    multiUploadCallback = null
                    return false
                }
            }
            return false
        }

        /**
         * Wraps the gallery pick in a chooser and adds camera capture as an extra option only when
         * the camera permission is granted.
         */
        private fun launchImagePicker(allowMultiple: Boolean) {
            val pickPictureIntent = Intent(Intent.ACTION_PICK)
            pickPictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image")
            pickPictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)

            val chooserIntent = Intent.createChooser(pickPictureIntent, "사진 가져올 방법을 선택하세요.")

            if(TedPermissionUtil.isGranted(Manifest.permission.CAMERA)) {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent.resolveActivity(context.packageManager) != null) {
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }

                    // cameraPhotoUri is set only when the temp file exists, so a capture that
                    // could not get a file leaves the previous value.
                    if (photoFile != null) {
                        // The authority is the package name plus ".provider", which must match a
                        // FileProvider declared with that authority.
                        val imgUri = FileProvider.getUriForFile(context, context.packageName + ".provider", photoFile)
                        Log.e(tag, "openCamera: photoUri = $imgUri")
                        cameraPhotoUri = imgUri
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri)
                    }
                }

                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePictureIntent))
            }

            activity.startActivityForResult(chooserIntent, 101)
        }

        /**
         * Passes the multiple-selection flag along to launchImagePicker whatever the permission
         * outcome.
         */
        inner class PermissionCallback(private val allowMultiple: Boolean) : PermissionListener {
            override fun onPermissionGranted() {
                launchImagePicker(allowMultiple)
            }

            override fun onPermissionDenied(permissions: MutableList<String>?) {
                launchImagePicker(allowMultiple)
            }
        }
    }
}
