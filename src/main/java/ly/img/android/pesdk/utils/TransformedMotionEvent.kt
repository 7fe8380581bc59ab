/*
 * Measures a touch gesture in image pixels. At each checkpoint (down, pointer down, pointer up) it
 * inverts the given transformation and stores centre, spread and angle of two pointers; later
 * events are measured through that same inverse and compared with the stored values. inverse and
 * checkpoint live in the companion, so all instances share one gesture, guarded by synchronizing
 * on inverse.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.MotionEvent.*
import kotlin.math.atan2
import kotlin.math.hypot

/** A MotionEvent on the stage, measured in image pixels through the transformation of the last checkpoint. */
class TransformedMotionEvent(private val event: MotionEvent, transformation: Matrix) {

    class TransformDiff(val xDiff: Float, val yDiff: Float, val scale: Float, val angleDiff: Float) {
        /** Nothing is pooled. */
        fun recycle() {}
    }

    init {
        if (isCheckpoint()) synchronized(inverse) {
            transformation.invert(inverse)
            checkpoint = measure()
        }
    }

    fun isCheckpoint() = event.actionMasked in intArrayOf(ACTION_DOWN, ACTION_POINTER_DOWN, ACTION_POINTER_UP)

    fun isRelease() = event.actionMasked == ACTION_UP || event.actionMasked == ACTION_CANCEL

    /** The change since the last checkpoint. */
    fun obtainTransformDifference() = synchronized(inverse) {
        val (x, y, spread, angle) = measure()
        val then = checkpoint
        // With one pointer both ends are the same point, so spread is 0 and scale stays 1. Angles
        // wrap into -180 to 180: 170 after a checkpoint at -170 gives -20.
        TransformDiff(x - then[0], y - then[1], if (then[2] == 0f) 1f else spread / then[2], (angle - then[3] + 540) % 360 - 180)
    }

    /** Centre, spread and angle of the first two pointers that stay down. */
    private fun measure(): FloatArray {
        // A lifted pointer still appears in its own event, so it is dropped here.
        val lifted = if (event.actionMasked == ACTION_POINTER_UP) event.actionIndex else -1
        val points = (0 until event.pointerCount).filter { it != lifted }.take(2)
            .flatMap { listOf(event.getX(it), event.getY(it)) }.toFloatArray()
        inverse.mapPoints(points)
        val (x0, y0) = points
        val x1 = points[points.size - 2]
        val y1 = points.last()
        return floatArrayOf((x0 + x1) / 2, (y0 + y1) / 2, hypot(x1 - x0, y1 - y0), Math.toDegrees(atan2(y1 - y0, x1 - x0).toDouble()).toFloat())
    }

    companion object {
        private val inverse = Matrix()
        private var checkpoint = FloatArray(4)
    }
}
