package kr.or.welrafen.smartedu.ec

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The phone's part: FileChooserParams.parseResult comes from the installed WebView, which
 * Robolectric lacks. The chosen file of a successful result, else null.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, intent: Intent?): Array<Uri>? =
            intent?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
