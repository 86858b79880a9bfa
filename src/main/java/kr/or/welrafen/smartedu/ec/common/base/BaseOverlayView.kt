/*
 * Base for overlays that gives the whole overlay an empty click handler without sound. The overlay
 * becomes clickable, so taps on its background stop at the overlay.
 */
package kr.or.welrafen.smartedu.ec.common.base

import android.content.Context
import android.view.View

/**
 * OverlayLayout 의 Base 클래스
 *
 */

abstract class BaseOverlayView
constructor(context: Context, key: String, overlayAction: OverlayListener?) : OverlayView(context, key, overlayAction) {
    init {
        setOnClickListener(View.OnClickListener { view: View -> onViewClick(view) })
        isSoundEffectsEnabled = false
    }

    private fun onViewClick(v: View) {}
}
