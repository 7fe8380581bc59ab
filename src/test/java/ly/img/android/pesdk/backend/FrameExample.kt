/*
 * Runs the frame path end to end: a 1600 x 1200 crop, an 800 x 800 stage, the patch frame and an
 * activated layer. It waits until the first frame is ready, then draws a preview and an export and
 * prints the size of the bitmap each one uploaded. Last it draws the same frame onto a 400 x 300
 * canvas and writes it as a PNG.
 */
package ly.img.android.pesdk.backend

import android.graphics.*
import java.io.File
import java.util.concurrent.Semaphore
import ly.img.android.pesdk.backend.frame.FrameDrawer
import ly.img.android.pesdk.backend.frame.patchFrame
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.*
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ShadowGpuGLUtils

/** The editor's part, under Robolectric: `mvn test -Dtest=FrameExample`. */
@RunWith(RobolectricTestRunner::class)
class FrameExample {
    @Test
    fun main() {
        val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
        val image = RectF(0f, 0f, 1600f, 1200f)
        stateHandler[TransformSettings::class.java].cropRect = image
        val showState = stateHandler[EditorShowState::class.java]
        showState.stageRect.set(0f, 0f, 800f, 800f)
        val rendered = Semaphore(0)
        // The semaphore starts at 0, so acquire below blocks until the layer asks for a render.
        showState.renderCallback = { rendered.release() }
        val settings = stateHandler[FrameSettings::class.java]
        settings.frameConfig = patchFrame()
        settings.layer.onActivated()

        val preview = Requested(MultiRect.obtain(showState.stageRect), showState.transformation, true)
        settings.layer.drawLayer(preview)
        rendered.acquire()
        // The export covers the whole image with the identity matrix.
        for (requested in listOf(preview, Requested(MultiRect.obtain(image), Matrix(), false))) {
            settings.layer.drawLayer(requested)
            ShadowGpuGLUtils.lastBitmap!!.run { println("frame built: $width x $height") }
        }

        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Thickness 0.1 x 300 = 30 pixels.
        FrameDrawer.draw(settings.frameConfig, Canvas(bitmap), Rect(0, 0, 400, 300), settings.frameScale)
        val png = File("target/frame-example.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("frame drawn into ${png.absolutePath}")
    }
}
