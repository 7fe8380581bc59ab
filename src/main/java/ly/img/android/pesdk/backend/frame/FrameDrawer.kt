/*
 * Draws a frame asset onto a canvas for one chunk of a larger draw region. Both shorter overloads
 * make a single rectangle serve as both the integer region and the float chunk, taking a pooled
 * rectangle and recycling it after drawing. The full overload chooses a patch-based drawer when
 * the asset has a frame config, otherwise a whole-image drawer.
 */
package ly.img.android.pesdk.backend.frame

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.support.annotation.FloatRange
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.config.FrameAsset

object FrameDrawer  {

    @JvmStatic
    fun draw(
        frameConfig: FrameAsset,
        canvas: Canvas,
        drawRegion: Rect,
        @FloatRange(from = 0.0, to = 1.0, fromInclusive = false) relativeScale: Float) {
        // The chunk is the whole region here, so the translation below shifts by the region's own
        // top-left corner.
        MultiRect.obtain(drawRegion).let {
            draw(frameConfig, canvas, drawRegion, it, relativeScale, null)
            it.recycle()
        }
    }

    @JvmStatic
    fun draw(
        frameConfig: FrameAsset,
        canvas: Canvas,
        drawRegion: MultiRect,
        @FloatRange(from = 0.0, to = 1.0, fromInclusive = false) relativeScale: Float) {

        // Rounds the float region outward so the integer region fully covers it.
        drawRegion.obtainRoundOut().let {
            draw(frameConfig, canvas, it, drawRegion, relativeScale, null)
            RectRecycler.recycle(it)
        }
    }

    @JvmStatic
    fun draw(
        frameConfig: FrameAsset,
        canvas: Canvas,
        drawRegion: Rect,
        chunkRect: RectF,
        @FloatRange(from = 0.0, to = 1.0, fromInclusive = false) relativeScale: Float,
        paint: Paint? = null) {

        // When no paint is passed, a new one is built on every call, with anti-aliasing off and
        // bitmap filtering on for scaled frame images.
        val framePaint = paint ?: Paint().apply {
            isAntiAlias = false
            isFilterBitmap = true
        }

        // Restoring in the finally block undoes the translation even if a drawer throws, leaving
        // the caller's canvas matrix unchanged.
        canvas.save()
        try {
            // Move the canvas so that the chunk's top-left corner is the origin
            canvas.translate(-chunkRect.left, -chunkRect.top)

            val config = frameConfig.frameConfig
            if (config != null) {
                CustomPatchFrameDrawer(config)
                    .draw(canvas, drawRegion, chunkRect, relativeScale, framePaint)
            } else {
                FullFrameDrawer(frameConfig)
                    .draw(canvas, drawRegion, chunkRect, relativeScale, framePaint)
            }
        } finally {
            canvas.restore()
        }
    }
}
