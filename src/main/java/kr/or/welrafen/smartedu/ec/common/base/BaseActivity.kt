/*
 * Base activity for the app's screens. It tracks overlay views by key in a map and adds them on
 * top of the android.R.id.content container. It forwards activity results to those overlays, and
 * it can hide the one with the highest child index. It also shows a single centered toast on the
 * UI thread. In onResume it registers a BottomPaddingListener, which onPause removes before
 * flushing cookies.
 */
package kr.or.welrafen.smartedu.ec.common.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.util.BottomPaddingListener

abstract class BaseActivity : AppCompatActivity() {
    /**
     * mContext and mActivity are set in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mContext: Context
    protected lateinit var mActivity: BaseActivity
    private var toast: Toast? = null
    /**
     * Maps overlay key to view and is created on first showOverlay. HashMap order is not insertion
     * order, so hideTopOverlay uses child indices instead.
     */
    private var overlays: HashMap<String, View>? = null
    private val className: String = BaseActivity::class.java.name
    private var bottomPaddingListener: BottomPaddingListener? = null

    /**
     * Both the cancel and the show are posted with runOnUiThread. On the UI thread each runs at
     * once, so the old toast is cancelled before the new one appears.
     */
    fun showCenterToast(message: String, duration: Int = Toast.LENGTH_LONG) {
        dismissToast()
        runOnUiThread { showToastNow(this, message, duration) }
    }

    fun showOverlay(key: String, view: View) {
        if (overlays == null) {
            overlays = HashMap()
        }
        // Reusing a key replaces the old overlay: it gets onHide and is detached before the new
        // view is added.
        if (overlays!!.containsKey(key)) {
            hideOverlay(key) // 기존 것은 닫아준다
        }
        val content: ViewGroup = findViewById<ViewGroup>(android.R.id.content)
        // Added as the last child, so the new overlay draws above everything already in content.
        content.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlays!![key] = view
    }

    /**
     * Activity Dialog의 결과를 가로채서, OverlayView에도 넘겨준다
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (hasOverlays()) {
            overlays?.let { current ->
                // 순회용 데이터를 별도로 만들어 준다
                val targets = LinkedHashMap<String, BaseOverlayView>()
                for ((key, value) in current) {
                    if (value is BaseOverlayView) {
                        targets[key] = value
                    }
                }
                for ((_, value) in targets) {
                    value.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
        // super runs after every overlay has seen the result.
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pans the window for the soft keyboard and keeps it hidden when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        mContext = this
        mActivity = this
    }

    override fun onPause() {
        super.onPause()
        val root = this.findViewById<View>(android.R.id.content)
        // Uses the listener stored by onResume; if none is stored, a new instance is created.
        val listener = bottomPaddingListener ?: BottomPaddingListener(this, root)
        listener.removeLayoutListener()
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: NullPointerException) {
            // crash 방어
        }
        // Writes cookies to persistent storage; CookieSyncManager is used below Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    override fun onResume() {
        super.onResume()
        val root = this.findViewById<View>(android.R.id.content)
        // A new listener is created on each resume and stored so onPause removes that same object.
        val listener = BottomPaddingListener(this, root)
        listener.addLayoutListener()
        bottomPaddingListener = listener
    }

    fun hideOverlay(key: String) {
        // Does nothing for an unknown key. onHide runs before the view is detached. The key is
        // removed even if the view has no parent.
        overlays?.let {
            if(it.containsKey(key)) {
                val view = overlays!![key]!!
                Log.i(className, "hideOverlayView view = $view key = $key")
                if (view is OverlayView) {
                    view.onHide()
                }
                if (view.parent != null) {
                    val parent: ViewGroup = view.parent as ViewGroup
                    parent.removeView(view)
                }
                overlays!!.remove(key)
            }
        }
    }

    /**
     * Activity 최 상단위 Overlay를 Hide한다
     */
    fun hideTopOverlay() {
        val content: ViewGroup = findViewById<ViewGroup>(android.R.id.content) // 최상위 컨테이너를 가져온다
        // Starting at -1 lets any attached overlay win. Views not in content return index -1 and
        // are never chosen. Example: A at index 1 and B at index 3 leads to B being hidden.
        var z = -1
        var topKey: String? = null
        if (overlays != null && overlays!!.size > 0) { // z-order 계산해서 가장 높은 것을 hide한다
            for (key in overlays!!.keys) {
                if (overlays!!.containsKey(key)) {
                    val index: Int = content.indexOfChild(overlays!![key])
                    if (z < index) {
                        z = index
                        topKey = key
                    }
                }
            }
            if (topKey != null) { // 탑키가 있으면 hide 시켜준다
                hideOverlay(topKey)
            }
        }
    }

    fun dismissToast() {
        runOnUiThread { cancelToastNow(this) }
    }

    fun hasOverlays(): Boolean {
        // Parsed as (overlays?.size ?: 0) > 0, so a map that is not yet created counts as having
        // no overlays.
        return overlays?.size ?: 0 > 0
    }

    companion object {
        private fun showToastNow(activity: BaseActivity, message: String, duration: Int) {
            // The toast is stored on the activity so cancelToastNow can reach and clear it later.
            activity.toast = Toast.makeText(activity.mContext, message, duration)
            activity.toast!!.setGravity(Gravity.CENTER, 0, 0)
            activity.toast!!.show()
        }

        private fun cancelToastNow(activity: BaseActivity) {
            if (activity.toast != null) {
                activity.toast!!.cancel()
                activity.toast = null
            }
        }
    }
}
