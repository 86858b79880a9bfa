/*
 * Decides for each navigation whether to pass the URL to another app or let the WebView load it.
 * Both shouldOverrideUrlLoading overloads run handleTelUri, handleIntentUri and handleCustomScheme
 * in that order, and the first true result stops the chain and keeps the WebView from loading the
 * URL. Intents parsed from page URLs go through restrictToBrowsable before they are resolved. Page
 * finishes and load errors are only logged.
 */
package app.webview

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URISyntaxException

/**
 * WebView 에서 로드되는 URL 을 스키마별로 분기:
 *  - `tel:` / `sms:` / `mailto:` / `geo:0,0?q=` — ACTION_VIEW intent 로 시스템 앱에 forward
 *  - `intent://...` — Android intent URI 파싱 후 resolve, 안 되면 browser_fallback_url 로 이동
 *  - `intent` / `http` / `https` 가 아닌 그 외 custom scheme — intent.parseUri 후 동일 분기
 */
open class UrlRouterWebViewClient(applicationContext: Context) : WebViewClient() {
    private val tag = "WedorangWebViewClient"
    /**
     * Used for every startActivity call here; each of those intents carries
     * FLAG_ACTIVITY_NEW_TASK, which starting from a non-Activity context requires.
     */
    val context: Context = applicationContext

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Log.i(tag, "onPageFinished(view:" + view + ", url:" + url + ")")
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.i(tag, "shouldOverrideUrlLoading(view:" + view + ", request:" + request + ")")

        // ?: binds tighter than ||, so each handler's result is read on its own and later handlers
        // are skipped after a true. A null request or URL gives false.
        return (request?.url?.let { handleTelUri(it) } ?: false
                || request?.url?.let { handleIntentUri(it) } ?: false
                || request?.url?.let { handleCustomScheme(it) } ?: false)
    }

    private fun handleTelUri(uri: Uri): Boolean {
        val url = uri.toString()
        // Only the exact prefix geo:0,0?q= matches. geo:0,0?q=cafe is handled here, but
        // geo:37.5,127.0 falls through to handleCustomScheme.
        if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:") || url.startsWith(
                "geo:0,0?q="
            )
        ) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
            // The URL counts as handled even when no app accepted it, so the WebView never loads a
            // tel: or mailto: page itself.
            return true
        }
        return false
    }

    private fun handleIntentUri(uri: Uri): Boolean {
        val url = uri.toString()
        if (url.startsWith("intent://")) {
            Log.d(tag, "handlerIntentUrl: $url")
            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                restrictToBrowsable(intent)
                intent.action = Intent.ACTION_VIEW
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A resolvable activity wins. Otherwise the fallback URL opens in whatever handles
                // ACTION_VIEW. If neither exists, the method returns false.
                if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    context.startActivity(intent)
                    return true
                }
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                if (fallbackUrl != null) {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(fallbackUrl)
                    browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(browserIntent)
                    return true
                }
            } catch (ignored: Throwable) {
            }
        }
        // On false, handleCustomScheme skips this URL too because it starts with intent, so the
        // WebView loads it.
        return false
    }

    private fun handleCustomScheme(uri: Uri): Boolean {
        val url = uri.toString()
        if (!url.startsWith("intent") && !url.startsWith("http") && !url.startsWith("https")) {
            Log.d(tag, "handlerCustomUrl: $url")
            try {
                // For a URL without intent syntax, parseUri yields an ACTION_VIEW intent with the
                // URL as its data.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                restrictToBrowsable(intent)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    context.startActivity(intent)
                    return true
                } else if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                    Log.d(tag, "ACTIVITY: " + intent.getPackage())
                    return true
                } else {
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (fallbackUrl != null) {
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse(fallbackUrl)
                        browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(browserIntent)
                        return true
                    }
                }
                // After a successful parse, the URL is reported handled even if no activity or
                // fallback was found, so the WebView never tries to load the unknown scheme.
                return true
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * CATEGORY_BROWSABLE limits matches to activities accepting browsable links. Clearing
     * component and selector makes resolution go through intent filters rather than a named class.
     */
    private fun restrictToBrowsable(intent: Intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
    }

    /**
     * Logs under the runtime class name, so a subclass logs under its own name.
     */
    private fun logReceivedError(errorCode: Int, description: String?) {
        Log.i(javaClass.name, "onReceivedError() $errorCode ---> $description")
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        // The newer super forwards main-frame errors to the legacy overload, and the two version
        // gates keep each error from being logged twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logReceivedError(error.errorCode, error.description.toString())
        }
    }

    /**
     * Runs the same three handlers in the same order as the request-based overload, which older
     * platforms do not call.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

        if (handleTelUri(Uri.parse(url))) return true
        if (handleIntentUri(Uri.parse(url))) return true
        if (handleCustomScheme(Uri.parse(url))) return true

        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Below API 23 only this overload is called, so it logs there; from API 23 the newer
        // overload logs instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            logReceivedError(errorCode, description)
        }
    }

}
