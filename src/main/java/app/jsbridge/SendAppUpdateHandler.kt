/*
 * Answers the sendAppUpdate bridge call by opening a market details URI for the calling activity's
 * package.
 */
package app.jsbridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

class SendAppUpdateHandler : BridgeHandler {

  override val name: String = "sendAppUpdate"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    // A null activity skips the launch entirely.
    activity?.startActivity(
      Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=${activity.packageName}"),
      ),
    )
  }
}
