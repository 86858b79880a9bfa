/*
 * Reads the default SharedPreferences string stored under key data and passes it to the JavaScript
 * function named in extra. A missing key yields '', and any null argument skips the call.
 */
package app.jsbridge

import android.app.Activity
import android.preference.PreferenceManager
import android.webkit.WebView

class GetPrefDataHandler : BridgeHandler {

  override val name: String = "getPrefData"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    if (activity == null || view == null || data == null || extra == null) return

    val value = PreferenceManager.getDefaultSharedPreferences(activity).getString(data, "")
    activity.runOnUiThread { view.loadUrl("javascript:$extra('$value');") }
  }
}
