/*
 * Small helpers: a 1x1 bitmap, an opacity colour matrix and a single daemon worker whose waiting
 * tasks are replaced by id.
 */
package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import java.util.concurrent.Executors

object BitmapFactoryUtils {
    /** 1x1 and transparent. */
    val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
}

object ColorMatrixUtils {
    /**
     * Scales alpha only: opacity 0.5 halves it.
     */
    fun generateOpacityMatrix(opacity: Float) = ColorMatrix().apply { setScale(1f, 1f, 1f, opacity) }
}

object ThreadUtils {
    private val worker = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val waitingTasks = HashMap<String, ReplaceThreadRunnable>()

    /** Runs on a background thread; a task still waiting under the same id is replaced by the newer one. */
    abstract class ReplaceThreadRunnable(private val id: String) : Runnable {
        operator fun invoke() {
            // If a task already waits under id it is swapped for this one and nothing more is
            // queued: three calls before the worker reaches it run the third, once.
            synchronized(waitingTasks) { if (waitingTasks.put(id, this) != null) return }
            worker.execute { synchronized(waitingTasks) { waitingTasks.remove(id) }?.run() }
        }
    }
}
