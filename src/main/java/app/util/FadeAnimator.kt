/*
 * Builds an alpha ObjectAnimator for a view from the given duration and values, returning null if
 * construction throws.
 */
package app.util

import android.animation.ObjectAnimator
import android.view.View

object FadeAnimator {
    fun createFadeAnimator(v: View?, duration: Long, vararg values: Float): ObjectAnimator? {
        var anim: ObjectAnimator? = null
        try {
            anim = ObjectAnimator.ofFloat(v, "alpha", *values)
            anim.duration = duration
        } catch (e: Exception) {
            anim = null
        }
        return anim
    }
}
