/*
 * Drives FrameGlLayer through StateHandler with the GPU shadows. A 1000 x 500 crop fitted to a 500
 * x 500 stage gives scale 0.5 and a visible region of (0, 125, 500, 375). Built frames are read as
 * the last bitmap passed to GLUtils.texImage2D; draw calls as the shadow's count, never reset, so
 * tests compare before and after; renders through the semaphore the render callback releases.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.*
import android.view.MotionEvent
import android.view.MotionEvent.*
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.frame.patchFrame
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.*
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ShadowGpuGLES20
import stubs.ShadowGpuGLUtils

@RunWith(RobolectricTestRunner::class)
class FrameGlLayerTest {
    private val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
    /**
     * Set before EditorShowState fits, so the fit uses 1000 x 500.
     */
    private val transformSettings = stateHandler[TransformSettings::class.java].apply { cropRect = RectF(0f, 0f, 1000f, 500f) }
    private val showState = stateHandler[EditorShowState::class.java].apply {
        stageRect.set(0f, 0f, 500f, 500f)
        fitImageToStage(false)
    }
    private val settings = stateHandler[FrameSettings::class.java]
    private val layer by lazy { settings.layer }
    private val renders = Semaphore(0)
    private val zoomed = RectF(50f, 125f, 550f, 375f)

    init {
        showState.renderCallback = { renders.release() }
        // lastBitmap is static, so one from an earlier test is cleared.
        ShadowGpuGLUtils.lastBitmap = null
    }

    private fun draw(preview: Boolean = true, region: RectF = showState.stageRect) =
        layer.drawLayer(Requested(MultiRect.obtain(region), showState.transformation, preview))

    private fun awaitRenders(count: Int = 1) = assertTrue(renders.tryAcquire(count, 5, TimeUnit.SECONDS))

    /** The frame is built in the background. */
    private fun setUpFrame() {
        settings.frameConfig = patchFrame()
        draw()
        awaitRenders()
    }

    private fun uploaded(x: Int, y: Int) = ShadowGpuGLUtils.lastBitmap!!.getPixel(x, y)

    private fun uploadedSize() = ShadowGpuGLUtils.lastBitmap!!.run { width to height }

    @Test
    fun previewBuildsTheFrameAtTheVisibleRegionsSizeAndDrawsIt() {
        setUpFrame()
        val draws = ShadowGpuGLES20.drawCount
        draw()
        assertEquals(draws + 1, ShadowGpuGLES20.drawCount)
        // The frame is built at the visible region's size, 500 x 250.
        assertEquals(500 to 250, uploadedSize())
        // thickness 0.1 x 250
        assertEquals(Color.RED, uploaded(12, 12))
        assertEquals(Color.GREEN, uploaded(250, 12))
        assertEquals(Color.TRANSPARENT, uploaded(250, 125))
    }

    @Test
    fun exportRebuildsTheFrameAtTheCropsPlaceInTheRegionCappedAtHalfTheMaxTextureSize() {
        setUpFrame()
        // A 2000 x 500 crop at x 1000 inside a 5000 x 1000 export region.
        transformSettings.cropRect = RectF(1000f, 250f, 3000f, 750f)
        draw(preview = false, region = RectF(0f, 0f, 5000f, 1000f))
        // Only the width is capped; the height of 1000 stays.
        assertEquals(ShadowGpuGLES20.MAX_TEXTURE_SIZE / 2 to 1000, uploadedSize())
        // x scaled by 2048 / 5000: the crop spans 410 to 1229; thickness 50, or 20 across
        assertEquals(Color.RED, uploaded(420, 260))
        assertEquals(Color.GREEN, uploaded(800, 260))
        // y stays unscaled, so the crop covers rows 250 to 750 and (400, 500) lies left of it.
        assertEquals(Color.TRANSPARENT, uploaded(400, 500))
    }

    @Test
    fun frameChangesReloadOrRedrawAndTheNoFrameClearsAtOnce() {
        setUpFrame()
        settings.frameScale = 0.2f
        awaitRenders()
        draw()
        // Thickness is now 0.2 x 250 = 50, so (40, 40) is inside the corner.
        assertEquals(Color.RED, uploaded(40, 40))

        settings.frameOpacity = 0.5f
        // tryAcquire does not wait: the opacity setter must request a render before it returns.
        assertTrue(renders.tryAcquire())
        layer.setImageRect(Rect(0, 0, 1000, 500))
        // A new image rect brings two renders.
        awaitRenders(2)

        settings.frameConfig = FrameAsset.NON_FRAME
        // Switching to no frame renders at once, and the next draw issues no draw call.
        assertTrue(renders.tryAcquire())
        val draws = ShadowGpuGLES20.drawCount
        draw()
        assertEquals(draws, ShadowGpuGLES20.drawCount)
    }

    /** A pointer at each x, y. */
    private fun touch(action: Int, vararg xy: Float) {
        val count = xy.size / 2
        val event = MotionEvent.obtain(
            0, 0, action, count, Array(count) { PointerProperties().apply { id = it } },
            Array(count) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0
        )
        layer.onMotionEvent(TransformedMotionEvent(event, showState.transformation))
    }

    private fun crop() = transformSettings.cropRect

    private fun visibleRegion() = RectF(showState.obtainVisibleImageRegion())

    @Test
    fun activationEnablesTheLayerAndFitsTheImageToTheStage() {
        // Reset first, so only activation can restore the fit.
        showState.transformation.reset()
        layer.onActivated()
        assertTrue(layer.isEnabled)
        assertEquals(RectF(0f, 125f, 500f, 375f), visibleRegion())
        transformSettings.cropRect = RectF(0f, 0f, 500f, 1000f)
        layer.onDeactivated()
        assertFalse(layer.isEnabled)
        // Deactivating fits again: the 500 x 1000 crop at scale 0.5 is centred across.
        assertEquals(RectF(125f, 0f, 375f, 500f), visibleRegion())
    }

    @Test
    fun touchMovesZoomsAndTurnsTheCropFromTheLastCheckpoint() {
        // While the layer is disabled, and on the first move after activating, the crop stays.
        touch(ACTION_DOWN, 250f, 250f)
        touch(ACTION_MOVE, 300f, 250f)
        layer.onActivated()
        touch(ACTION_MOVE, 300f, 250f)
        assertEquals(RectF(0f, 0f, 1000f, 500f), crop())

        // The stage shows the image at half size: 50 stage pixels are 100 image pixels.
        touch(ACTION_DOWN, 250f, 250f)
        touch(ACTION_MOVE, 300f, 250f)
        // Dragging right by 100 image pixels moves the crop left by 100.
        assertEquals(RectF(-100f, 0f, 900f, 500f), crop())
        touch(ACTION_MOVE, 350f, 250f)
        assertEquals(RectF(-200f, 0f, 800f, 500f), crop())

        val second = 1 shl ACTION_POINTER_INDEX_SHIFT
        // Checkpoint: two pointers 100 apart, centred at stage x 400.
        touch(ACTION_POINTER_DOWN or second, 350f, 250f, 450f, 250f)
        touch(ACTION_MOVE, 300f, 250f, 500f, 250f)
        // Spread doubles about the same centre, so the crop halves around its centre (300, 250):
        // -200 to 800 becomes 50 to 550.
        assertEquals(zoomed, crop())
        touch(ACTION_MOVE, 400f, 150f, 400f, 350f)
        // Same centre and spread with the pointers now vertical: a 90 degree turn, no move or
        // zoom.
        assertEquals(90f, transformSettings.rotation, 0.01f)
        assertEquals(zoomed, crop())

        // Lifting the second pointer sets a checkpoint from the first alone, so the moves after it
        // change nothing.
        touch(ACTION_POINTER_UP or second, 400f, 150f, 400f, 350f)
        touch(ACTION_MOVE, 400f, 150f)
        touch(ACTION_UP, 400f, 150f)
        assertEquals(zoomed, crop())
    }

    @Test
    fun stageOverlayPaintsTheFourBandsOutsideTheImage() {
        val bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
        layer.onDrawUI(Canvas(bitmap))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(250, 50))

        layer.onActivated()
        showState.transformation.setScale(0.4f, 0.4f)
        showState.transformation.postTranslate(50f, 150f)
        layer.onDrawUI(Canvas(bitmap))
        for ((x, y) in listOf(250 to 75, 25 to 250, 475 to 250, 250 to 425)) {
            // The crop maps to (50, 150, 450, 350); each point lies in one band outside it.
            assertEquals(FrameGlLayer.OUTER_RANGE_IDLE_COLOR, bitmap.getPixel(x, y))
        }
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(250, 250))

        touch(ACTION_DOWN, 250f, 250f)
        // While a touch is down the bands use the drag colour; the bitmap is cleared since earlier
        // paint stays.
        bitmap.eraseColor(Color.TRANSPARENT)
        layer.onDrawUI(Canvas(bitmap))
        assertEquals(FrameGlLayer.OUTER_RANGE_DRAG_COLOR, bitmap.getPixel(250, 75))
    }
}
