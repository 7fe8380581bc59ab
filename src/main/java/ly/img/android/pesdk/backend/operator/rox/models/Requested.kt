package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** What the editor asks a layer to draw: the region, in preview (stage) or export pixels. */
class Requested(val region: MultiRect, val transformation: Matrix, private val isPreviewMode: Boolean) {
    fun isPreviewMode() = isPreviewMode
}
