package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF

/** Goes back to its pool together with what is chained onto it. */
interface Recyclable {
    fun setAlsoRecyclable(recyclable: Recyclable)
    fun recycle()
}

class MultiRect private constructor(private val isPooled: Boolean) : RectF(), Recyclable {
    private var alsoRecyclable: Recyclable? = null

    override fun setAlsoRecyclable(recyclable: Recyclable) {
        alsoRecyclable = recyclable
    }

    override fun recycle() {
        alsoRecyclable?.recycle()
        alsoRecyclable = null
        if (isPooled) synchronized(pool) { pool.add(this) }
    }

    fun obtainRoundOut(): Rect = RectRecycler.obtain().also { roundOut(it) }

    fun scaleCentered(factor: Float) = inset(width() * (1 - factor) / 2, height() * (1 - factor) / 2)

    fun setCenter(x: Float, y: Float) = offset(x - centerX(), y - centerY())

    companion object {
        private val pool = ArrayList<MultiRect>()

        @JvmStatic
        fun obtain() = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect(true)

        @JvmStatic
        fun obtain(rect: Rect) = obtain().apply { set(rect) }

        @JvmStatic
        fun obtain(rect: RectF) = obtain().apply { set(rect) }

        /** Never pooled. */
        @JvmStatic
        fun permanent() = MultiRect(false)
    }
}

object RectRecycler {
    private val pool = ArrayList<Rect>()

    @JvmStatic
    fun obtain() = synchronized(pool) { pool.removeLastOrNull() } ?: Rect()

    @JvmStatic
    fun recycle(rect: Rect) = synchronized(pool) { pool.add(rect) }
}

/** Head of a chain: recycle() recycles all of it, and wrappedObj goes back to RectRecycler. */
class RecyclerMark private constructor() : Recyclable {
    var last: Recyclable = this
    var wrappedObj: Rect? = null
    private var alsoRecyclable: Recyclable? = null

    override fun setAlsoRecyclable(recyclable: Recyclable) {
        alsoRecyclable = recyclable
    }

    override fun recycle() {
        wrappedObj?.let { RectRecycler.recycle(it) }
        alsoRecyclable?.recycle()
    }

    companion object {
        @JvmStatic
        fun obtain() = RecyclerMark()
    }
}
