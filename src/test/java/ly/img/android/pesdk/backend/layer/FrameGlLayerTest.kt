package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.frame.patchFrame
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ShadowGpuGLES20
import stubs.ShadowGpuGLUtils

@RunWith(RobolectricTestRunner::class)
class FrameGlLayerTest {
    private val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
    private val transformSettings = stateHandler[TransformSettings::class.java].apply { cropRect = RectF(0f, 0f, 1000f, 500f) }
    private val showState = stateHandler[EditorShowState::class.java].apply {
        stageRect.set(0f, 0f, 500f, 500f)
        fitImageToStage(false)
    }
    private val settings = stateHandler[FrameSettings::class.java]
    private val renders = Semaphore(0)

    init {
        showState.renderCallback = { renders.release() }
        ShadowGpuGLUtils.lastBitmap = null
    }

    private fun draw(preview: Boolean = true, region: RectF = showState.stageRect) =
        settings.layer.drawLayer(Requested(MultiRect.obtain(region), showState.transformation, preview))

    private fun awaitRenders(count: Int = 1) = assertTrue(renders.tryAcquire(count, 5, TimeUnit.SECONDS))

    /** Picks the patch frame and sets the layer up; the frame is built in the background. */
    private fun setUpFrame() {
        settings.frameConfig = patchFrame()
        draw()
        awaitRenders()
    }

    private fun uploaded(x: Int, y: Int) = ShadowGpuGLUtils.lastBitmap!!.getPixel(x, y)

    @Test
    fun previewBuildsTheFrameAtTheVisibleRegionsSizeAndDrawsIt() {
        setUpFrame()
        val draws = ShadowGpuGLES20.drawCount
        draw()
        assertEquals(draws + 1, ShadowGpuGLES20.drawCount)
        val bitmap = ShadowGpuGLUtils.lastBitmap!!
        assertEquals(500 to 250, bitmap.width to bitmap.height)
        // thickness 0.1 x 250
        assertEquals(Color.RED, uploaded(12, 12))
        assertEquals(Color.GREEN, uploaded(250, 12))
        assertEquals(Color.GREEN, uploaded(487, 125))
        assertEquals(Color.TRANSPARENT, uploaded(250, 125))
    }

    @Test
    fun exportRebuildsTheFrameAtTheCropsPlaceInTheRegionCappedAtHalfTheMaxTextureSize() {
        setUpFrame()
        transformSettings.cropRect = RectF(1000f, 250f, 3000f, 750f)
        draw(preview = false, region = RectF(0f, 0f, 5000f, 1000f))
        val bitmap = ShadowGpuGLUtils.lastBitmap!!
        assertEquals(ShadowGpuGLES20.MAX_TEXTURE_SIZE / 2 to 1000, bitmap.width to bitmap.height)
        // x scaled by 2048 / 5000: the crop spans 410 to 1229; thickness 50, or 20 across
        assertEquals(Color.RED, uploaded(420, 260))
        assertEquals(Color.GREEN, uploaded(800, 260))
        assertEquals(Color.GREEN, uploaded(1220, 500))
        assertEquals(Color.TRANSPARENT, uploaded(800, 500))
        assertEquals(Color.TRANSPARENT, uploaded(400, 500))
    }

    @Test
    fun frameChangesReloadOrRedrawAndTheNoFrameClearsAtOnce() {
        setUpFrame()
        settings.frameScale = 0.2f
        awaitRenders()
        draw()
        assertEquals(Color.RED, uploaded(40, 40))

        settings.frameOpacity = 0.5f
        assertTrue(renders.tryAcquire())
        settings.layer.setImageRect(android.graphics.Rect(0, 0, 1000, 500))
        awaitRenders(2)

        settings.frameConfig = FrameAsset.NON_FRAME
        assertTrue(renders.tryAcquire())
        ShadowGpuGLUtils.lastBitmap = null
        val draws = ShadowGpuGLES20.drawCount
        draw()
        assertEquals(draws, ShadowGpuGLES20.drawCount)
        assertNull(ShadowGpuGLUtils.lastBitmap)
    }
}
