// Stand-in for the GPU, for tests: GLES20 as Robolectric's shadow answers it, but for a plain device
// GL_MAX_TEXTURE_SIZE (not 0) and a count of draws; GLUtils keeps the last bitmap uploaded.
package stubs

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

@Implements(GLES20::class)
class ShadowGpuGLES20 : ShadowGLES20() {
    companion object {
        const val MAX_TEXTURE_SIZE = 4096
        var drawCount = 0

        @JvmStatic
        @Implementation
        fun glGetIntegerv(name: Int, values: IntArray, offset: Int) {
            if (name == GLES20.GL_MAX_TEXTURE_SIZE) values[offset] = MAX_TEXTURE_SIZE
        }

        @JvmStatic
        @Implementation
        fun glDrawArrays(mode: Int, first: Int, count: Int) {
            drawCount++
        }
    }
}

@Implements(GLUtils::class)
class ShadowGpuGLUtils {
    companion object {
        var lastBitmap: Bitmap? = null

        @JvmStatic
        @Implementation
        fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) {
            lastBitmap = bitmap
        }
    }
}
