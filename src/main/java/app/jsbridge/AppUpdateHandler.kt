/*
 * Handles the appUpdate bridge call by opening the app's own store page.
 */
package app.jsbridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

class AppUpdateHandler : BridgeHandler {

  override val name: String = "appUpdate"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    // A null activity starts nothing; view, data and extra go unused.
    activity?.startActivity(
      Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=${activity.packageName}"),
      ),
    )
  }
}
