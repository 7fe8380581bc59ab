/*
 * Holds editor state shared through StateHandler: frame settings that tell their FrameGlLayer of
 * changes, the crop and rotation, and the stage with the matrix that maps image pixels onto it.
 * FrameSettings creates its layer on first use, so the first setter call builds it.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.pesdk.backend.layer.FrameGlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class FrameSettings(stateHandler: StateHandler) {
    val layer by lazy { FrameGlLayer(stateHandler, this) }

    var frameConfig: FrameAsset = FrameAsset.NON_FRAME
        set(value) {
            field = value
            // Config and scale changes call onSettingsChangeEvent; opacity below only marks the
            // layer dirty.
            layer.onSettingsChangeEvent()
        }

    /** The frame's thickness relative to the shorter side of the image. */
    var frameScale = 0.1f
        set(value) {
            field = value
            layer.onSettingsChangeEvent()
        }

    var frameOpacity = 1f
        set(value) {
            field = value
            layer.onLayerDirty()
        }
}

class TransformSettings(stateHandler: StateHandler) {
    private val crop = MultiRect.permanent()

    /** The crop in image pixels, set and read by copy. */
    var cropRect: RectF
        get() = RectF(crop)
        set(value) = crop.set(value)

    /** In degrees. */
    var rotation = 0f

    /**
     * A pooled copy that the caller recycles.
     */
    fun obtainCropRect() = MultiRect.obtain(crop)

    fun obtainFitRect(transformation: Matrix) = obtainCropRect().also { transformation.mapRect(it) }
}

class EditorShowState(stateHandler: StateHandler) {
    private val transformSettings by lazy { stateHandler[TransformSettings::class.java] }

    /** Set by the editor. */
    val stageRect = RectF()

    /** Maps image pixels to the stage. */
    val transformation = Matrix()

    var renderCallback: (() -> Unit)? = null

    fun fitImageToStage(animate: Boolean) {
        val cropRect = transformSettings.obtainCropRect()
        fitImageToStage(cropRect, animate)
        cropRect.recycle()
    }

    fun fitImageToStage(rect: RectF, animate: Boolean) {
        // CENTER scales by the smaller ratio and centres: crop 1000 x 500 on a 500 x 500 stage
        // gives scale 0.5 and the image at (0, 125, 500, 375).
        transformation.setRectToRect(rect, stageRect, Matrix.ScaleToFit.CENTER)
    }

    /**
     * The crop mapped through transformation, pooled; the caller recycles it.
     */
    fun obtainVisibleImageRegion() = transformSettings.obtainFitRect(transformation)
}
