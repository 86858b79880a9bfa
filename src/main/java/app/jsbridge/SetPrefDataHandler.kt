package app.jsbridge

import android.app.Activity
import android.webkit.WebView

class SetPrefDataHandler : BridgeHandler {

  override val name: String = "setPrefData"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
  }
}
