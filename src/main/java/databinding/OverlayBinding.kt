/*
 * Inflates the overlay layout without a parent and looks up its container, scrim and OK button
 * once, when built; the private constructor leaves inflate as the only way to create one.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import kr.or.welrafen.smartedu.ec.R

/**
 * View binding of layout overlay, written by hand (no generator here).
 */
class OverlayBinding private constructor(val root: FrameLayout) {
    val container: LinearLayout = root.findViewById(R.id.container)
    val scrim: View = root.findViewById(R.id.scrim)
    val btnOk: Button = root.findViewById(R.id.btn_ok)

    companion object {
        // The cast needs a FrameLayout root, and a missing id fails its non-null property at
        // construction.
        fun inflate(inflater: LayoutInflater): OverlayBinding =
            OverlayBinding(inflater.inflate(R.layout.overlay, null, false) as FrameLayout)
    }
}
