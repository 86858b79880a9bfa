/*
 * Sets the window soft-input mode from data. adjustNothing leaves the layout in place under the
 * keyboard, and adjustPan pans the window. Other values, including null, do nothing. A layout
 * request then applies the new mode, and errors such as a null activity are swallowed.
 */
package app.jsbridge

import android.app.Activity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView

class SetScreenTypeHandler : BridgeHandler {

  override val name: String = "setScreenType"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    try {
      when {
        // Kotlin's equals on a nullable String returns false for null, so null data matches
        // neither branch.
        data.equals("adjustNothing") -> {
          activity!!.runOnUiThread { setSoftInputAdjustNothing(activity) }
        }
        data.equals("adjustPan") -> {
          activity!!.runOnUiThread { setSoftInputAdjustPan(activity) }
        }
      }
    } catch (e: Exception) {
      // 키보드 타입 설정 실패 무시
    }
  }

  private fun setSoftInputAdjustNothing(activity: Activity) {
    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    activity.window.decorView.findViewById<View>(android.R.id.content).requestLayout()
  }

  private fun setSoftInputAdjustPan(activity: Activity) {
    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    activity.window.decorView.findViewById<View>(android.R.id.content).requestLayout()
  }
}
