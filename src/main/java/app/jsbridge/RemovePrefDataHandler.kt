package app.jsbridge

import android.app.Activity
import android.webkit.WebView

class RemovePrefDataHandler : BridgeHandler {

  override val name: String = "removePrefData"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
  }
}
