/*
 * Hides the view with id loading on the UI thread. A null activity or a missing view is skipped.
 */
package app.jsbridge

import android.app.Activity
import android.view.View
import android.webkit.WebView
import kr.or.welrafen.smartedu.ec.R

class HideIntroHandler : BridgeHandler {

  override val name: String = "hideIntro"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    activity?.runOnUiThread { activity.findViewById<View>(R.id.loading)?.visibility = View.GONE }
  }
}
