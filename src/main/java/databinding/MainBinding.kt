/*
 * Inflates the main layout without a parent and looks up its WebView, version label and loading
 * view once, when built; the constructor is private, so inflate is the only way to create one.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import kr.or.welrafen.smartedu.ec.R

/**
 * View binding of layout main, written by hand (no generator here).
 */
class MainBinding private constructor(val root: FrameLayout) {
    val webview: WebView = root.findViewById(R.id.webview)
    val version: TextView = root.findViewById(R.id.version)
    val loading: View = root.findViewById(R.id.loading)

    companion object {
        // The root must be a FrameLayout or the cast throws, and each id must exist or the
        // non-null property fails at construction.
        fun inflate(inflater: LayoutInflater): MainBinding =
            MainBinding(inflater.inflate(R.layout.main, null, false) as FrameLayout)
    }
}
