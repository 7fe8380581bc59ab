/*
 * Caps a value from above: 5.butMax(3) is 3, 2.butMax(3) is 2.
 */
package ly.img.android.pesdk.kotlin_extension

/** The smaller of the two. */
fun Int.butMax(max: Int) = minOf(this, max)

fun Float.butMax(max: Float) = minOf(this, max)
