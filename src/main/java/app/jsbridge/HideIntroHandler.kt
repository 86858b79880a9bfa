package app.jsbridge

import android.app.Activity
import android.webkit.WebView

class HideIntroHandler : BridgeHandler {

  override val name: String = "hideIntro"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
  }
}
