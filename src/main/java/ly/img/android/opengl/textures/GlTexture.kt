/*
 * Wraps a GL texture bound to a texture unit, plus an image texture fed with Bitmaps from any
 * thread. setBitmapFromWorker only stores the bitmap; the next bindTexture, on the GL thread,
 * creates the texture if needed and uploads it, and a newer bitmap replaces one not yet uploaded.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20.*
import android.opengl.GLUtils
import java.util.concurrent.atomic.AtomicReference

abstract class GlTexture {
    protected var handle = 0

    open fun isExternalTexture() = false

    open fun bindTexture(uniform: Int, slot: Int) {
        glActiveTexture(slot)
        glBindTexture(GL_TEXTURE_2D, handle)
        // slot is a GL_TEXTUREn constant and the sampler gets n, so GL_TEXTURE1 gives 1.
        glUniform1i(uniform, slot - GL_TEXTURE0)
    }

    companion object {
        /**
         * Read once, on first use, from the GL context current then.
         */
        val maxTextureSize: Int by lazy {
            IntArray(1).also { glGetIntegerv(GL_MAX_TEXTURE_SIZE, it, 0) }[0]
        }
    }
}

class GlImageTexture private constructor(private val filter: Int) : GlTexture() {
    private val bitmapToUpload = AtomicReference<Bitmap?>()

    /** Uploaded on the GL thread at the next bind. */
    fun setBitmapFromWorker(bitmap: Bitmap) {
        bitmapToUpload.set(bitmap)
    }

    override fun bindTexture(uniform: Int, slot: Int) {
        val isNew = handle == 0
        if (isNew) handle = IntArray(1).also { glGenTextures(1, it, 0) }[0]
        super.bindTexture(uniform, slot)
        // Set after the bind because glTexParameteri acts on the bound texture, and only when the
        // texture is created.
        if (isNew) for ((name, value) in listOf(GL_TEXTURE_MIN_FILTER to filter, GL_TEXTURE_MAG_FILTER to filter,
                GL_TEXTURE_WRAP_S to GL_CLAMP_TO_EDGE, GL_TEXTURE_WRAP_T to GL_CLAMP_TO_EDGE)) {
            glTexParameteri(GL_TEXTURE_2D, name, value)
        }
        // getAndSet(null) takes the bitmap out, so each one is uploaded once.
        bitmapToUpload.getAndSet(null)?.let {
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, it, 0)
        }
    }

    object Create {
        fun LINEAR() = GlImageTexture(GL_LINEAR)
    }
}
