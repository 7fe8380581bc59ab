/*
 * Checks FrameDrawer on a plain canvas: a patch frame's corners, edges and empty middle, and a
 * full frame stretched over its region. patchFrame is shared with the other tests.
 */
package ly.img.android.pesdk.backend.frame

import android.graphics.*
import ly.img.android.pesdk.backend.model.config.CustomPatchFrameConfig
import ly.img.android.pesdk.backend.model.config.FrameAsset
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A 30 x 30 patch frame: red 10 x 10 corners, the rest green. */
fun patchFrame() = FrameAsset(frameConfig = CustomPatchFrameConfig(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply {
    eraseColor(Color.GREEN)
    Canvas(this).run {
        // The red corners match the inset of 10, so each corner patch is all red.
        for (x in listOf(0f, 20f)) for (y in listOf(0f, 20f)) drawRect(x, y, x + 10, y + 10, Paint().apply { color = Color.RED })
    }
}, 10))

@RunWith(RobolectricTestRunner::class)
class FrameDrawerTest {
    private val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

    @Test
    fun patchFrameDrawsCornersAndEdgesAtItsThicknessAndLeavesTheMiddleEmpty() {
        // Rect form: the region's top-left corner lands on the canvas origin; thickness 0.2 x 50.
        FrameDrawer.draw(patchFrame(), Canvas(bitmap), Rect(200, 300, 300, 350), 0.2f)
        // The region maps to 0 to 100 by 0 to 50, with corners 10 wide at both ends.
        assertEquals(Color.RED, bitmap.getPixel(5, 5))
        assertEquals(Color.GREEN, bitmap.getPixel(50, 5))
        assertEquals(Color.RED, bitmap.getPixel(95, 45))
        assertEquals(Color.GREEN, bitmap.getPixel(5, 25))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 25))
        // (50, 50) lies just below the 50 high region.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50))
    }

    @Test
    fun fullFrameStretchesItsImageOverTheRegion() {
        val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // 4 x 4 stretched over 50 x 100: (49, 99) is its last pixel, x 50 is outside.
        FrameDrawer.draw(FrameAsset(image = image), Canvas(bitmap), Rect(0, 0, 50, 100), 0.1f)
        assertEquals(Color.RED, bitmap.getPixel(25, 50))
        assertEquals(Color.RED, bitmap.getPixel(49, 99))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50))
    }
}
