/*
 * Keeps a content view's bottom padding equal to the part of the screen below the window's visible
 * frame, such as space taken by the keyboard. The padding is recomputed on every global layout of
 * the decor view. addLayoutListener and removeLayoutListener must be called on the same instance,
 * because removal only matches the listener object that instance registered.
 */
package app.util

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

class BottomPaddingListener(
    private val activity: Activity,
    private val contentView: View
) {

    private val decorView = activity.window.decorView

    /**
     * Kept in a field so the exact object that was added can be removed later.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        adjustBottomPadding()
    }

    fun removeLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
    }

    fun addLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
    }

    /**
     * Example: heightPixels 2000 and visible frame bottom 1200 give padding 800; with no gap, the
     * padding is reset to 0.
     */
    private fun adjustBottomPadding() {
        val displayRect = Rect()
        decorView.getWindowVisibleDisplayFrame(displayRect)
        val rootHeight = decorView.context.resources.displayMetrics.heightPixels
        val bottomPadding = rootHeight - displayRect.bottom
        if (bottomPadding > 0) {
            var padding = bottomPadding
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val insets = decorView.rootWindowInsets
                // On API 28 and above, the height of the first cutout rectangle is added to the
                // padding.
                if (insets?.displayCutout != null) {
                    padding += insets.displayCutout!!.boundingRects[0].height()
                }
            }
            // setPadding is skipped when the value is unchanged. Left, top and right padding are
            // always set to 0.
            if (contentView.paddingBottom != padding) {
                contentView.setPadding(0, 0, 0, padding)
            }
        } else {
            if (contentView.paddingBottom != 0) {
                contentView.setPadding(0, 0, 0, 0)
            }
        }
    }
}
