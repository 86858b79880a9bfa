/*
 * Opens the system share chooser for JSON data with title and content fields. For example,
 * {"title":"Notice","content":"Hi"} becomes an ACTION_SEND text/plain intent with that subject and
 * body. Null data does nothing, and bad JSON, missing keys or a null activity throw and are
 * swallowed.
 */
package app.jsbridge

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.json.JSONObject

class TextShareHandler : BridgeHandler {

  override val name: String = "textShare"

  override fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?) {
    try {
      val jsonObject = if (data == null) null else JSONObject(data)
      if (jsonObject != null) {
        val title = jsonObject.getString("title")
        val content = jsonObject.getString("content")

        val sendIntent = Intent().apply {
          action = Intent.ACTION_SEND
          type = "text/plain"
          putExtra(Intent.EXTRA_SUBJECT, title)
          putExtra(Intent.EXTRA_TEXT, content)
        }

        // The title also heads the chooser.
        val shareIntent = Intent.createChooser(sendIntent, title)
        activity!!.startActivity(shareIntent)
      }
    } catch (e: Exception) {
      // 텍스트 공유 실패 무시
    }
  }
}
