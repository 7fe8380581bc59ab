/*
 * Carries a draw's region, its image-to-stage matrix and whether it is a preview.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** Made by the editor for each draw. */
class Requested(val region: MultiRect, val transformation: Matrix, private val isPreviewMode: Boolean) {
    fun isPreviewMode() = isPreviewMode
}
