/*
 * Draws a frame onto a Canvas over drawRegion, either as nine patches cut from the config's image
 * with the middle skipped, or as one image stretched over the region.
 */
package ly.img.android.pesdk.backend.frame

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.config.CustomPatchFrameConfig
import ly.img.android.pesdk.backend.model.config.FrameAsset

class CustomPatchFrameDrawer(private val config: CustomPatchFrameConfig) {

    /** Corners at the frame's thickness, edges stretched between them, the middle left empty. */
    fun draw(canvas: Canvas, drawRegion: Rect, chunkRect: RectF, relativeScale: Float, paint: Paint) = config.run {
        // relativeScale of the shorter side: 0.2 on a 100 x 50 region gives 10.
        val thickness = (relativeScale * min(drawRegion.width(), drawRegion.height())).roundToInt()
        val sourceX = intArrayOf(0, inset, image.width - inset, image.width)
        val sourceY = intArrayOf(0, inset, image.height - inset, image.height)
        // With inset 10 on a 30 wide image and that region at left 0, source columns 0, 10, 20, 30
        // land on 0, 10, 90, 100, so the 10 pixel middle column stretches to 80.
        val destinationX = drawRegion.run { intArrayOf(left, left + thickness, right - thickness, right) }
        val destinationY = drawRegion.run { intArrayOf(top, top + thickness, bottom - thickness, bottom) }
        for (column in 0..2) for (row in 0..2) {
            if (column == 1 && row == 1) continue
            canvas.drawBitmap(
                image,
                Rect(sourceX[column], sourceY[row], sourceX[column + 1], sourceY[row + 1]),
                Rect(destinationX[column], destinationY[row], destinationX[column + 1], destinationY[row + 1]),
                paint
            )
        }
    }
}

class FullFrameDrawer(private val frameAsset: FrameAsset) {

    fun draw(canvas: Canvas, drawRegion: Rect, chunkRect: RectF, relativeScale: Float, paint: Paint) {
        // Stretched to the region's size without keeping the aspect ratio; image must be non-null.
        canvas.drawBitmap(frameAsset.image!!, null, drawRegion, paint)
    }
}
