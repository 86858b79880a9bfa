/*
 * A full-screen overlay with an OK button. create() builds it, inflates and attaches its layout in
 * setupViews(), adds it to the activity through showOverlay, and starts animateOut, which by
 * default fades alpha from 0 to 1. Tapping OK runs animateIn, which by default fades alpha from 1
 * to 0. When that animation ends or is cancelled, the overlay asks the activity to remove it under
 * its key and reports DialogResult.OK with null data to the listener.
 */
package app.overlay

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.dialog.JsHandlerRegistry.DialogResult
import databinding.OverlayBinding
import kr.or.welrafen.smartedu.ec.R
import kr.or.welrafen.smartedu.ec.common.base.BaseActivity
import kr.or.welrafen.smartedu.ec.common.base.BaseOverlayView
import kr.or.welrafen.smartedu.ec.common.base.OverlayListener

class OverlayController(context: Context, key: String, overlayAction: OverlayListener) :
    BaseOverlayView(context, key, overlayAction), View.OnClickListener {
    /**
     * Lazy, so the layout is inflated on first access, which happens in setupViews.
     */
    private val binding: OverlayBinding by lazy { OverlayBinding.inflate(LayoutInflater.from(context)) }

    /**
     * Required by OverlayView; activity results that BaseActivity forwards here are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Returns true whenever it completes, so create only returns null if this method is changed to
     * fail.
     */
    private fun setupViews(): Boolean {
        addView(binding.root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) // 추가해 줘야 한다
        binding.btnOk.apply {
            setOnClickListener(this@OverlayController)
            isSoundEffectsEnabled = false
        }
        // Giving the container and scrim this listener makes them clickable, so taps on them stop
        // there; onClick has no branch for their ids, so those taps do nothing.
        binding.container.apply {
            setOnClickListener(this@OverlayController)
            isSoundEffectsEnabled = false
        }
        binding.scrim.setOnClickListener(this)
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                animateIn {
                    // The callback runs for both ExitChoice.END and CANCEL. hideOverlay calls
                    // onHide and detaches the view before the listener hears the result.
                    mActivity.hideOverlay(key)
                    mOverlayAction?.onResult(key, DialogResult.OK, null)
                }
            }
        }
    }

    companion object {
        fun create(context: BaseActivity, key: String, overlayAction: OverlayListener): OverlayController? {
            val overlay = OverlayController(context, key, overlayAction)
            return if (overlay.setupViews()) {
                // The overlay is registered before its animation starts; an existing overlay with
                // the same key is hidden first.
                context.showOverlay(key, overlay)
                overlay.animateOut(null)
                overlay
            } else {
                null
            }
        }
    }
}
