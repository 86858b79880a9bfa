/*
 * Calls the JavaScript function named in extra with the installed versionName. For example, extra
 * onVer and version 1.2.0 run onVer('1.2.0'). A missing activity, view or extra does nothing.
 */
package app.jsbridge

import android.app.Activity
import android.webkit.WebView

class GetAppVersionHandler : BridgeHandler {

  override val name: String = "getAppVersion"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    if (activity == null || view == null || extra == null) return

    val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
    activity.runOnUiThread { view.loadUrl("javascript:$extra('$version');") }
  }
}
