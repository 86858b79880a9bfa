package app.jsbridge

import android.app.Activity
import android.webkit.WebView

class GetPrefDataHandler : BridgeHandler {

  override val name: String = "getPrefData"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
  }
}
