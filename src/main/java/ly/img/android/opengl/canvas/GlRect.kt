/*
 * Keeps one quad as four interleaved x, y, u, v corners in a direct float buffer and feeds it to a
 * program's a_position and a_texCoord attributes. Calls go setShape, enable (which binds the
 * program), draw, disable; the 16 byte stride steps over one corner.
 */
package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20.*
import java.nio.ByteBuffer
import java.nio.ByteOrder

class GlRect {
    /** x, y, u, v of each corner, in triangle strip order. */
    private val vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private var attributes = intArrayOf()

    /** Puts rect, relative to chunkRect, into clip space: chunkRect spans -1 to 1 on both axes. */
    fun setShape(rect: RectF, chunkRect: RectF) {
        // Example: rect 0 to 50 in a chunk 0 to 100 gives left -1 and right 0; y is flipped, so
        // the chunk's top edge gets 1.
        val left = (rect.left - chunkRect.left) / chunkRect.width() * 2 - 1
        val right = (rect.right - chunkRect.left) / chunkRect.width() * 2 - 1
        val top = 1 - (rect.top - chunkRect.top) / chunkRect.height() * 2
        val bottom = 1 - (rect.bottom - chunkRect.top) / chunkRect.height() * 2
        vertices.position(0)
        // v is 1 at the bottom corners and 0 at the top ones.
        vertices.put(floatArrayOf(left, bottom, 0f, 1f, right, bottom, 1f, 1f, left, top, 0f, 0f, right, top, 1f, 0f))
    }

    fun enable(program: GlProgram) {
        program.bind()
        attributes = intArrayOf(program.getAttribute("a_position"), program.getAttribute("a_texCoord"))
        attributes.forEachIndexed { i, handle ->
            vertices.position(i * 2)
            glVertexAttribPointer(handle, 2, GL_FLOAT, false, 4 * 4, vertices)
            glEnableVertexAttribArray(handle)
        }
    }

    fun draw() = glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)

    fun disable() = attributes.forEach { glDisableVertexAttribArray(it) }
}
