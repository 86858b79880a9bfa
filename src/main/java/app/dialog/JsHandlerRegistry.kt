/*
 * Holds the JavaScript bridge handlers together with the result enums that dialogs and overlays
 * pass to their listeners. As a Kotlin object, the registry creates each handler instance once, on
 * first access, and shares it afterwards.
 */
package app.dialog

import app.jsbridge.AppUpdateHandler
import app.jsbridge.BridgeHandler
import app.jsbridge.ExitAppHandler
import app.jsbridge.GetAppVersionHandler
import app.jsbridge.GetPrefDataHandler
import app.jsbridge.GetPushTokenHandler
import app.jsbridge.HideIntroHandler
import app.jsbridge.RemovePrefDataHandler
import app.jsbridge.SendAppUpdateHandler
import app.jsbridge.SetPrefDataHandler
import app.jsbridge.SetScreenTypeHandler
import app.jsbridge.TextShareHandler

object JsHandlerRegistry {

    /**
     * 다이얼로그 / 오버레이가 리스너에 넘겨주는 결과 상태
     */
    enum class DialogResult {
        OK,
        CANCEL,
        CLOSE,
        DIM_CLOSE
    }

    enum class ExitChoice { END, CANCEL }

    /**
     * One instance per bridge method, and all eleven names are distinct. appUpdate and
     * sendAppUpdate run the same code under different names.
     */
    val handlers = arrayOf<BridgeHandler>(
        AppUpdateHandler(),
        ExitAppHandler(),
        GetAppVersionHandler(),
        GetPushTokenHandler(),
        GetPrefDataHandler(),
        HideIntroHandler(),
        RemovePrefDataHandler(),
        SendAppUpdateHandler(),
        SetPrefDataHandler(),
        TextShareHandler(),
        SetScreenTypeHandler()
    )
}
