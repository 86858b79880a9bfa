/*
 * For exitApp, finishes the activity on the UI thread only when it is a MainActivity. Any other
 * activity, or null, is ignored.
 */
package app.jsbridge

import android.app.Activity
import android.webkit.WebView
import kr.or.welrafen.smartedu.ec.screen.MainActivity

class ExitAppHandler : BridgeHandler {

  override val name: String = "exitApp"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    if (activity != null) {
      if (activity is MainActivity) activity.runOnUiThread { activity.finish() }
    }
  }
}
