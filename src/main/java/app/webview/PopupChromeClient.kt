/*
 * Adds new-window, dialog and permission handling for pages shown inside a BaseActivity. A
 * new-window request becomes a WebViewPopup whose WebView is handed to the engine, and the opener
 * stays hidden from accessibility until the popup's OverlayListener reports a result. Alert and
 * confirm messages also appear as centered toasts. Permission requests are granted only when
 * UrlHelper.isPortalHost accepts the origin host.
 */
package app.webview

import android.annotation.TargetApi
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.dialog.JsHandlerRegistry.DialogResult
import app.util.UrlHelper
import com.google.gson.Gson
import kr.or.welrafen.smartedu.ec.common.base.BaseActivity
import kr.or.welrafen.smartedu.ec.common.base.OverlayListener
import kr.or.welrafen.smartedu.ec.view.WebViewPopup

// 새 창 요청(onCreateWindow)을 WebViewPopup 으로 띄우고, JS alert / confirm 메시지와 권한 요청을 처리한다.
open class PopupChromeClient(mActivity: BaseActivity) : WebChromeClient() {

    private val tag = "WedorangWebChromeClient"

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        Log.d(tag, "onCreateWindow: ")

        // 팝업이 떠 있는 동안 원래 WebView 를 접근성 탐색에서 제외
        if (view != null) {
            // From API 19, NO_HIDE_DESCENDANTS also hides every child of the WebView; older
            // releases use NO, which hides only the view itself.
            val importantForAccessibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            view.setImportantForAccessibility(importantForAccessibility)
        }

        // The key joins the class name and the current milliseconds, for example
        // WebViewPopup_1700000000000, so popups opened at different times get different keys.
        val popup = WebViewPopup.create(
            activity,
            WebViewPopup::class.java.simpleName + "_" + System.currentTimeMillis(),
            object : OverlayListener {
                // The key, result and data are ignored, so OK, CANCEL, CLOSE and DIM_CLOSE all
                // restore accessibility the same way.
                override fun onResult(key: String, result: DialogResult, data: Any?) {
                    // 팝업 결과를 받으면 원래 WebView 의 접근성을 되돌린다
                    if (view != null) {
                        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
                    }
                }
            }
        ) as WebViewPopup
        (resultMsg.obj as WebView.WebViewTransport).webView = popup.webView
        resultMsg.sendToTarget()

        return true
    }

    override fun onCloseWindow(view: WebView?) {
        super.onCloseWindow(view)
        Log.d(tag, "onCloseWindow: ")
        // Destroys the WebView the page asked to close; it must not be used afterwards.
        view?.destroy()
    }

    /**
     * Although declared below onCreateWindow, it is initialized in the constructor, before any
     * callback can run.
     */
    val activity: BaseActivity = mActivity

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        message?.let {
            activity.showCenterToast(it)
        }
        // Returning super's value leaves the JsResult to WebView's default alert handling; the
        // toast is shown in addition.
        return super.onJsAlert(view, url, message, result)
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Same as alert: the toast is extra, and confirm handling stays with the default.
        message?.let {
            activity.showCenterToast(it)
        }
        return super.onJsConfirm(view, url, message, result)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onPermissionRequest(request: PermissionRequest?) {
        Log.d(tag, "onPermissionRequest: ")
        request?.let {
            Log.d(tag, "onPermissionRequest: ${Gson().toJson(it.resources)}")
            // For an accepted host, every requested resource is granted at once; otherwise the
            // default handling decides.
            if (UrlHelper.isPortalHost(it.origin.host)) it.grant(it.resources) else super.onPermissionRequest(request)
        }
    }
}
