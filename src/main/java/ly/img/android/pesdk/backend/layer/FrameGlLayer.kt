/*
 * Draws the selected frame asset as a textured overlay on top of the image, and lets the user pan,
 * pinch and rotate the crop while this layer is enabled. The frame is drawn into a bitmap by
 * FrameDrawer and uploaded to a GL texture, normally by a task that runs off the calling thread.
 * Each draw pass applies an opacity color matrix. In preview the cached texture is stretched over
 * the fit rect, while for export the frame is redrawn for the requested region. Gestures snapshot
 * the crop center, rect and rotation at a checkpoint and then derive new crop values from the
 * gesture difference.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.frame.FrameDrawer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase.SetupInit
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.programs.GlProgramFrameOpacity
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.ThreadUtils.ReplaceThreadRunnable
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * @see FrameSettings
 *
 */
open class FrameGlLayer(stateHandler: StateHandler, private var settings: FrameSettings) :
        GlLayer(stateHandler) {

    private val transformSettings: TransformSettings by stateHandlerResolve<TransformSettings>()

    /**
     * Passed as the task id to frameReloadTask.
     */
    private val frameLoadTaskId = "FrameLoad"

    private val imageRectF = RectF()

    /**
     * True only between a gesture checkpoint and its release; it also picks the outer range color
     * in onDrawUI.
     */
    private var isMoving: Boolean = false
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var startRotation: Float = 0f

    /**
     * Holds the config whose content is in frameTexture; onDrawLayer reads this instead of
     * settings so the draw matches what was loaded.
     */
    @Suppress("LeakingThis")
    private var currentFrameConfig: FrameAsset = settings.frameConfig
    private val outerRangePaint = Paint()

    /**
     * Copy of the crop rect at the gesture checkpoint; every move step rescales and recenters from
     * this copy, not from the last step.
     */
    private val startCropRect: MultiRect = MultiRect.permanent()

    private val frameRect: GlRect by SetupInit { GlRect() }
    private val frameTexture: GlImageTexture by SetupInit { GlImageTexture.Create.LINEAR() }
    private val frameDrawProgram: GlProgramFrameOpacity by SetupInit { GlProgramFrameOpacity() }

    /**
     * Loads the frame as soon as GL setup runs, so the texture exists before the first draw.
     */
    override fun glSetup(): Boolean {
        reloadFrame()
        return true
    }

    override fun onDrawLayer(requested: Requested) {
        val frameConfig = currentFrameConfig

        // Without a frame nothing is drawn, and frameTexture then holds NOTHING_BITMAP.
        if (frameConfig.isNonFrame()) {
            return
        }

        val destinationRect: MultiRect
        if (requested.isPreviewMode()) {
            destinationRect = transformSettings.obtainFitRect(requested.transformation)
        } else {
            // For export the frame is redrawn synchronously for the requested region, so the
            // texture exactly covers requested.region.
            createFrame(frameConfig, requested)
            destinationRect = MultiRect.obtain(requested.region)
        }

        frameDrawProgram.setProgramConfig(frameTexture.isExternalTexture())
        frameRect.setShape(destinationRect, chunkRect = requested.region)
        frameRect.enable(frameDrawProgram)
        frameDrawProgram.setUniformImage(frameTexture)
        // The settings opacity is applied as a color matrix at draw time, so changing it needs no
        // bitmap rebuild.
        frameDrawProgram.setAndroidColorMatrix(ColorMatrixUtils.generateOpacityMatrix(settings.frameOpacity))
        frameRect.draw()
        frameRect.disable()

        // Both branches obtain a pooled rect, so it is recycled on every path past the early
        // return.
        destinationRect.recycle()
    }

    override fun onActivated() {
        super.onActivated()
        showState.fitImageToStage(true)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        showState.fitImageToStage(true)
    }

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)

        // A disabled layer ignores gestures.
        if (!isEnabled) {
            return
        }

        // Recycled after the when block, whichever branch ran.
        val cropRect = transformSettings.obtainCropRect()

        when {
            event.isRelease() -> {
                isMoving = false
                showState.fitImageToStage(cropRect, false)
            }
            event.isCheckpoint() -> {

                startX = cropRect.centerX()
                startY = cropRect.centerY()
                startRotation = transformSettings.rotation
                startCropRect.set(cropRect)
                isMoving = true
            }
            // The crop shrinks by the gesture scale and moves against the drag: scale 2 halves the
            // crop size, and xDiff 10 moves the center 10 left of startX.
            isMoving -> {
                val calcVec = event.obtainTransformDifference()

                cropRect.set(startCropRect)
                cropRect.scaleCentered(1f / calcVec.scale)
                cropRect.setCenter(startX - calcVec.xDiff, startY - calcVec.yDiff)

                transformSettings.cropRect = cropRect
                // Rotation is likewise relative to the checkpoint value, so angle differences do
                // not add up across move events.
                transformSettings.rotation = startRotation + calcVec.angleDiff
                calcVec.recycle()

                showState.fitImageToStage(false)
            }
        }
        cropRect.recycle()

    }

    /**
     * Paints four bands covering everything outside the visible image region, in the drag color
     * while moving and the idle color otherwise.
     */
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (!isEnabled) {
            return
        }
        outerRangePaint.let {
            it.color = if (isMoving) OUTER_RANGE_DRAG_COLOR else OUTER_RANGE_IDLE_COLOR
            it.style = Paint.Style.FILL
        }

        val viewWidth = canvas.width.toFloat()
        val viewHeight = canvas.height.toFloat()
        val visibleRect = showState.obtainVisibleImageRegion()
        // Draw top outer range
        canvas.drawRect(
                0f, 0f,
                viewWidth, visibleRect.top,
                outerRangePaint
        )
        // Draw left outer range
        canvas.drawRect(
                0f, visibleRect.top,
                visibleRect.left, visibleRect.bottom,
                outerRangePaint
        )

        // Draw right outer range
        canvas.drawRect(
                visibleRect.right, visibleRect.top,
                viewWidth, visibleRect.bottom,
                outerRangePaint
        )

        // Draw bottom outer range
        canvas.drawRect(
                0f, visibleRect.bottom,
                viewWidth, viewHeight,
                outerRangePaint
        )
        visibleRect.recycle()
    }

    /**
     * When a frame is set, loading goes through frameReloadTask and currentFrameConfig changes
     * only when that task runs. With no frame, the config is switched and the texture cleared at
     * once.
     */
    @AnyThread
    @SuppressLint("WrongThread")
    @Synchronized
    protected fun reloadFrame() {
        val frameConfig = settings.frameConfig
        if (!frameConfig.isNonFrame()) {
            frameReloadTask.invoke()
        } else {
            this.currentFrameConfig = frameConfig
            frameTexture.setBitmapFromWorker(BitmapFactoryUtils.NOTHING_BITMAP)
            render()
        }
    }

    private val frameReloadTask = object : ReplaceThreadRunnable(frameLoadTaskId) {
        @Synchronized
        override fun run() {
            // Settings are read when the task runs, not when it is queued, so it loads the latest
            // config.
            val frameConfig = settings.frameConfig
            this@FrameGlLayer.currentFrameConfig = frameConfig
            createFrame(frameConfig)
            render()
        }
    }

    /**
     * Each pooled object is chained onto the recycler, so the single recycle at the end frees all
     * of them.
     */
    @WorkerThread
    @Synchronized
    private fun createFrame(frameConfig: FrameAsset, overrideRegion: Requested? = null) {
        val recycler = RecyclerMark.obtain()

        if (!frameConfig.isNonFrame()) {
            val frameDestination: MultiRect

            // Without a requested region the visible region is both the frame target and the
            // bitmap area. For export the crop rect is the target and the bitmap covers the
            // requested chunk.
            if (overrideRegion == null) {
                frameDestination = showState.obtainVisibleImageRegion()

                recycler.last.setAlsoRecyclable(frameDestination)
                recycler.last = frameDestination
            } else {
                frameDestination = transformSettings.obtainCropRect()

                recycler.last.setAlsoRecyclable(frameDestination)
                recycler.last = frameDestination
            }

            val region: MultiRect = overrideRegion?.region ?: frameDestination
            // Each side is capped at half the max texture size. With a max of 4096 and a region
            // 3000 wide, the bitmap is 2048 wide and the canvas scales by 2048/3000, about 0.68.
            // Smaller regions keep scale 1.
            val bitmapToDraw = Bitmap.createBitmap(
                    region.width().roundToInt().butMax(GlTexture.maxTextureSize / 2),
                    region.height().roundToInt().butMax(GlTexture.maxTextureSize / 2),
                    Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmapToDraw)
            canvas.scale(
                    (bitmapToDraw.width / region.width()).butMax(1f),
                    (bitmapToDraw.height / region.height()).butMax(1f)
            )
            // Clears to transparent so only the frame pixels are visible over the image.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // The rounded-out rect is wrapped in a RecyclerMark so it is released with the rest of
            // the chain.
            val surface = frameDestination.obtainRoundOut()
            val surfaceMark = RecyclerMark.obtain()
            surfaceMark.wrappedObj = surface
            recycler.last.setAlsoRecyclable(surfaceMark)
            recycler.last = surfaceMark

            FrameDrawer.draw(
                    frameConfig = frameConfig,
                    canvas = canvas,
                    drawRegion = surface,
                    chunkRect = region,
                    relativeScale = settings.frameScale
            )
            frameTexture.setBitmapFromWorker(bitmapToDraw)
        }
        recycler.recycle()
    }

    @AnyThread
    internal fun onLayerDirty() {
        // Calls before GL setup are ignored; glSetup loads the frame itself.
        if (isSetupDone()) {
            render()
        }
    }

    @AnyThread
    fun onSettingsChangeEvent() {
        if (isSetupDone()) {
            reloadFrame()
        }
    }

    /**
     * The frame is rebuilt only after setup, but a render is requested in every case.
     */
    override fun setImageRect(rect: Rect) {
        imageRectF.set(rect)
        if (isSetupDone()) {
            reloadFrame()
        }
        render()
    }

    override fun isRelativeToCrop(): Boolean {
        return true
    }

    /**
     * Any two instances of the same runtime class are equal, and hashCode matches by using only
     * the class.
     */
    override fun equals(other: Any?): Boolean {
        // ignore that FrameGlLayer child classes produces false values!
        return other != null && javaClass == other.javaClass
    }

    override fun hashCode(): Int = javaClass.hashCode()

    /**
     * Public mutable colors, so callers can restyle the outer range band before it is drawn.
     */
    companion object {

        // UI
        var OUTER_RANGE_DRAG_COLOR: Int = 0xCC000000.toInt()
        var OUTER_RANGE_IDLE_COLOR: Int = Color.BLACK
    }

}
