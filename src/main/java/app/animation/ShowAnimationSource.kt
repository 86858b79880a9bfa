package app.animation

import android.animation.Animator

/**
 * 화면이 나타날 때 사용할 애니메이션을 제공하는 인터페이스
 **/
interface ShowAnimationSource {

    /**
     * 사용할 Animator 를 생성한다.
     * */
    fun createAnimator(): Animator
}
