/*
 * Describes a frame as a patch config or a whole image, with NON_FRAME for none.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap

/** Corner patches of inset x inset pixels, the edges between them. */
class CustomPatchFrameConfig(val image: Bitmap, val inset: Int)

/** A patch frame when frameConfig is set, else image drawn whole. */
class FrameAsset(val frameConfig: CustomPatchFrameConfig? = null, val image: Bitmap? = null) {

    /**
     * By identity: a new FrameAsset() without arguments is not NON_FRAME.
     */
    fun isNonFrame() = this === NON_FRAME

    companion object {
        @JvmField
        val NON_FRAME = FrameAsset()
    }
}
