/*
 * Requests the messaging registration token asynchronously and, when the task succeeds, calls the
 * JavaScript function named in extra with the token. A failed task sends no callback. Exceptions
 * thrown while starting the request are swallowed.
 */
package app.jsbridge

import android.app.Activity
import android.webkit.WebView
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class GetPushTokenHandler : BridgeHandler {

  override val name: String = "getPushToken"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    if (activity == null || view == null || extra == null) return

    try {
      FirebaseMessaging.getInstance()
        .token
        .addOnCompleteListener { task: Task<String> ->
          if (task.isSuccessful) {
            val token = task.result
            // WebView calls must run on the UI thread; runOnUiThread runs the block at once there,
            // or posts it.
            activity.runOnUiThread { evaluateJs(view, extra, token) }
          }
        }
    } catch (e: Exception) {
      // 푸시 토큰 조회 실패 무시
    }
  }

  /**
   * extra 로 전달받은 JavaScript 함수를 토큰을 인자로 호출한다.
   */
  private fun evaluateJs(view: WebView, extra: String, token: String?) {
    view.loadUrl("javascript:$extra('$token');")
  }
}
