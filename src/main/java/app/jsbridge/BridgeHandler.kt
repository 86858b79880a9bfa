package app.jsbridge

import android.app.Activity
import android.webkit.WebView

/**
 * JavaScript bridge 핸들러 인터페이스
 *
 * 개별 JavaScript 메서드 호출을 처리하는 핸들러를 정의합니다.
 */
interface BridgeHandler {
    /**
     * 핸들러 이름
     */
    val name: String

    /**
     * 핸들러 실행
     *
     * @param activity 호출한 Activity (null 가능)
     * @param view WebView 인스턴스 (null 가능)
     * @param data 전달받은 데이터 (null 가능)
     * @param extra 전달받은 추가 데이터 (null 가능)
     */
    fun handle(activity: Activity?, view: WebView?, data: String?, extra: String?)
}
