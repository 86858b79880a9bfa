package app.jsbridge

import android.app.Activity
import android.webkit.WebView

class GetAppVersionHandler : BridgeHandler {

  override val name: String = "getAppVersion"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
  }
}
