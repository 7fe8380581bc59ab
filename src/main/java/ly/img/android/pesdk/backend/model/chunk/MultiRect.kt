/*
 * Pools rectangles so drawing code can borrow and return them without allocating: MultiRect and
 * Rect each have a synchronized list used as a stack. Recyclable objects chain through
 * nextRecyclable, and recycle on one first recycles those after it. A rect must not be used after
 * recycle, since a later obtain may hand it out again.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF

/** Goes back to its pool together with what is chained onto it. */
interface Recyclable {
    var nextRecyclable: Recyclable?

    fun setAlsoRecyclable(recyclable: Recyclable) {
        nextRecyclable = recyclable
    }

    fun recycle()
}

class MultiRect private constructor(private val isPooled: Boolean) : RectF(), Recyclable {
    override var nextRecyclable: Recyclable? = null

    override fun recycle() {
        nextRecyclable?.recycle()
        nextRecyclable = null
        // Permanent rects still pass recycle down their chain but stay out of the pool.
        if (isPooled) synchronized(pool) { pool.add(this) }
    }

    fun obtainRoundOut(): Rect = RectRecycler.obtain().also { roundOut(it) }

    /**
     * factor 0.5 on a 100 wide rect insets 25 each side, leaving 50 around the same centre; above
     * 1 it grows.
     */
    fun scaleCentered(factor: Float) = inset(width() * (1 - factor) / 2, height() * (1 - factor) / 2)

    fun setCenter(x: Float, y: Float) = offset(x - centerX(), y - centerY())

    companion object {
        private val pool = ArrayList<MultiRect>()

        // A pooled rect keeps its old coordinates; the overloads below overwrite them.
        fun obtain() = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect(true)

        fun obtain(rect: Rect) = obtain().apply { set(rect) }

        fun obtain(rect: RectF) = obtain().apply { set(rect) }

        /** Never pooled. */
        fun permanent() = MultiRect(false)
    }
}

object RectRecycler {
    private val pool = ArrayList<Rect>()

    fun obtain() = synchronized(pool) { pool.removeLastOrNull() } ?: Rect()

    fun recycle(rect: Rect) = synchronized(pool) { pool.add(rect) }
}

/** Head of a chain: recycle() recycles all of it, and wrappedObj goes back to RectRecycler. */
class RecyclerMark private constructor() : Recyclable {
    var last: Recyclable = this
    var wrappedObj: Rect? = null
    override var nextRecyclable: Recyclable? = null

    override fun recycle() {
        wrappedObj?.let { RectRecycler.recycle(it) }
        nextRecyclable?.recycle()
    }

    companion object {
        fun obtain() = RecyclerMark()
    }
}
