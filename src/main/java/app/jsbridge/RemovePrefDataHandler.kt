/*
 * Deletes the default SharedPreferences entry keyed by data. apply() updates memory at once, so a
 * following getPrefData already returns ''.
 */
package app.jsbridge

import android.app.Activity
import android.preference.PreferenceManager
import android.webkit.WebView

class RemovePrefDataHandler : BridgeHandler {

  override val name: String = "removePrefData"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    if (activity == null || data == null) return

    PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(data).apply()
  }
}
