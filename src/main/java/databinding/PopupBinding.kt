/*
 * Inflates the popup layout without a parent and looks up its container, WebView, close button and
 * title once, when built. Only inflate can create one, and unlike the other two bindings its root
 * is a LinearLayout.
 */
package databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kr.or.welrafen.smartedu.ec.R

/**
 * View binding of layout popup, written by hand (no generator here).
 */
class PopupBinding private constructor(val root: LinearLayout) {
    val container: FrameLayout = root.findViewById(R.id.container)
    val webview: WebView = root.findViewById(R.id.webview)
    val closeButton: Button = root.findViewById(R.id.close_button)
    val title: TextView = root.findViewById(R.id.title)

    companion object {
        // A root of another type fails the cast, and a missing id fails at construction.
        fun inflate(inflater: LayoutInflater): PopupBinding =
            PopupBinding(inflater.inflate(R.layout.popup, null, false) as LinearLayout)
    }
}
