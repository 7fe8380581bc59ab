// Stand-in for the GPU, for tests only: Robolectric shadows of GLES20 and GLUtils. GLES20 answers
// GL_MAX_TEXTURE_SIZE with a plain device value (Robolectric's own shadow answers 0) and keeps
// all else that Robolectric's own shadow answers, and counts draws; GLUtils keeps the last bitmap
// sent to the GPU.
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
        @Volatile
        var lastBitmap: Bitmap? = null

        @JvmStatic
        @Implementation
        fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) {
            lastBitmap = bitmap
        }
    }
}
