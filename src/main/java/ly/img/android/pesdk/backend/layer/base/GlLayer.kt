/*
 * Base of the editor's GL layers: drawLayer runs glSetup until it returns true, then onDrawLayer
 * on each call, so a false from glSetup skips that frame and retries on the next. States come
 * lazily from the StateHandler on first access, and render calls the editor's render callback only
 * if one is set. GlLayer adds an isEnabled flag that onActivated and onDeactivated switch, and
 * hooks for touches, UI drawing and the image rect that do nothing by default.
 */
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

abstract class GlLayerBase(val stateHandler: StateHandler) {
    /** Made on first use. */
    class SetupInit<T>(initializer: () -> T) : Lazy<T> by lazy(initializer)

    protected val showState: EditorShowState by stateHandlerResolve<EditorShowState>()
    private var isSetupDone = false

    protected inline fun <reified T : Any> stateHandlerResolve() = lazy { stateHandler[T::class.java] }

    fun isSetupDone() = isSetupDone

    fun render() = showState.renderCallback?.invoke()

    protected abstract fun glSetup(): Boolean

    protected abstract fun onDrawLayer(requested: Requested)

    /** Called by the editor on the GL thread for each frame. */
    fun drawLayer(requested: Requested) {
        if (!isSetupDone) isSetupDone = glSetup()
        if (isSetupDone) onDrawLayer(requested)
    }
}

abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {
    var isEnabled = false
        private set

    open fun onActivated() = run { isEnabled = true }

    open fun onDeactivated() = run { isEnabled = false }

    open fun onMotionEvent(event: TransformedMotionEvent) {}

    open fun onDrawUI(canvas: Canvas) {}

    open fun setImageRect(rect: Rect) {}

    open fun isRelativeToCrop() = false
}
