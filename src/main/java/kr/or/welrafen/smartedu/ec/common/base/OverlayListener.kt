/*
 * Callback through which an overlay reports its key, a DialogResult and optional data.
 */
package kr.or.welrafen.smartedu.ec.common.base

import app.dialog.JsHandlerRegistry.DialogResult

interface OverlayListener {
    fun onResult(key: String, result: DialogResult, data: Any?)
}
