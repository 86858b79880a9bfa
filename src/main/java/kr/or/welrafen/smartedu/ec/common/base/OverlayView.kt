/*
 * FrameLayout base for the app's overlays, holding the owning BaseActivity, the result listener
 * and the overlay key. animateIn and animateOut use a subclass animator when the view implements
 * the matching source interface. Otherwise they use a 150 ms alpha fade: 1 to 0 for animateIn, 0
 * to 1 for animateOut. When the animation ends or is cancelled, ResultListener reports END or
 * CANCEL to the callback. On cancel it first restores the view's transform.
 */
package kr.or.welrafen.smartedu.ec.common.base

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.animation.HideAnimationSource
import app.animation.ShowAnimationSource
import app.dialog.JsHandlerRegistry.ExitChoice
import app.util.FadeAnimator

abstract class OverlayView(context: Context, key: String, mOverlayAction: OverlayListener?) : FrameLayout(context) {
    protected var mOverlayAction: OverlayListener? = mOverlayAction
    /**
     * The context must be a BaseActivity, or construction throws ClassCastException.
     */
    protected var mActivity: BaseActivity = context as BaseActivity
    private val animDuration: Long = 150 // 기본 애니메이션 시간

    // 운용 키값
    var key: String = key
        /**
         * Readable by anyone; only subclasses can change the key.
         */
        protected set

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
    }

    /**
     * Every subclass must implement this; BaseActivity forwards its activity results here.
     */
    abstract override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    protected inner class ResultListener(private val callback: ((ExitChoice) -> Unit)?) : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
            // Restores position, alpha, rotation and scale before the callback, so a cancelled
            // animation does not leave the view part-faded or moved.
            resetTransform()
            callback?.invoke(ExitChoice.CANCEL)
        }

        override fun onAnimationEnd(animation: Animator) {
            callback?.invoke(ExitChoice.END)
        }

        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
    }

    fun animateIn(callback: ((ExitChoice) -> Unit)?) {
        var animator: Animator? = null
        // When this view implements ShowAnimationSource, its createAnimator result is used; a null
        // result falls back to the fade.
        if (this is ShowAnimationSource) {
            animator = createAnimator()
        }
        if (animator == null) {
            animator = FadeAnimator.createFadeAnimator(this, animDuration, 1.0f, 0.0f)
        }
        animator!!.addListener(ResultListener(callback))
        animator.start()
    }

    open fun animateOut(callback: ((ExitChoice) -> Unit)?) {
        var animator: Animator? = null
        // When this view implements HideAnimationSource, its createAnimator result is used; a null
        // result falls back to the fade.
        if (this is HideAnimationSource) {
            animator = createAnimator()
        }
        if (animator == null) {
            animator = FadeAnimator.createFadeAnimator(this, animDuration, 0.0f, 1.0f)
        }
        animator!!.addListener(ResultListener(callback))
        animator.start()
    }

    // 위치, 투명도 등을 모두 원래상태로
    protected fun resetTransform() {
        x = 0f
        y = 0f
        alpha = 1.0f
        translationX = 0f
        translationY = 0f
        rotation = 0f
        rotationX = 0f
        rotationY = 0f
        scaleX = 1f
        scaleY = 1f
    }

    // Overlay가 닫힐 때 호출된다
    open fun onHide() {
        // 해당 함수 필요할 경우 구현한다.
    }
}
