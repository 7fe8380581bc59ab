package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot

/** A MotionEvent on the stage, measured in image pixels through the transformation at the last checkpoint. */
class TransformedMotionEvent(private val event: MotionEvent, transformation: Matrix) {

    class TransformDiff(val xDiff: Float, val yDiff: Float, val scale: Float, val angleDiff: Float) {
        /** Nothing is pooled. */
        fun recycle() {}
    }

    init {
        if (isCheckpoint()) synchronized(checkpointInverse) {
            transformation.invert(checkpointInverse)
            checkpoint = measure()
        }
    }

    fun isCheckpoint() = event.actionMasked.let {
        it == MotionEvent.ACTION_DOWN || it == MotionEvent.ACTION_POINTER_DOWN || it == MotionEvent.ACTION_POINTER_UP
    }

    fun isRelease() = event.actionMasked.let { it == MotionEvent.ACTION_UP || it == MotionEvent.ACTION_CANCEL }

    /** The change since the last checkpoint. */
    fun obtainTransformDifference() = synchronized(checkpointInverse) {
        val now = measure()
        val then = checkpoint
        TransformDiff(
            now[0] - then[0],
            now[1] - then[1],
            if (then[2] == 0f) 1f else now[2] / then[2],
            (now[3] - then[3] + 540) % 360 - 180
        )
    }

    /** Centre x, y, spread and angle of the first two pointers that stay down, in image pixels. */
    private fun measure(): FloatArray {
        val liftedIndex = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        val pointers = (0 until event.pointerCount).filter { it != liftedIndex }.take(2)
        val points = pointers.flatMap { listOf(event.getX(it), event.getY(it)) }.toFloatArray()
        checkpointInverse.mapPoints(points)
        val last = points.size - 2
        val dx = points[last] - points[0]
        val dy = points[last + 1] - points[1]
        return floatArrayOf(
            (points[0] + points[last]) / 2, (points[1] + points[last + 1]) / 2,
            hypot(dx, dy), Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
        )
    }

    companion object {
        private val checkpointInverse = Matrix()
        private var checkpoint = FloatArray(4)
    }
}
