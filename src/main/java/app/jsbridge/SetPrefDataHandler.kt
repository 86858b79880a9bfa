/*
 * Stores extra as a string under key data in the default SharedPreferences. A null extra removes
 * the key, as putString with null does.
 */
package app.jsbridge

import android.app.Activity
import android.preference.PreferenceManager
import android.webkit.WebView

class SetPrefDataHandler : BridgeHandler {

  override val name: String = "setPrefData"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    if (activity == null || data == null) return

    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(data, extra).apply()
  }
}
