/*
 * Builds a GL program from a vertex and a fragment shader whose GLSL is read from raw resources
 * through StateHandler.appContext, so a StateHandler must exist before the first bind. bind
 * compiles, attaches and links on first use, then only calls glUseProgram. When the
 * external-texture flag changes, setProgramConfig deletes the program, zeroes the handle and calls
 * onHandlesInvalid so subclasses drop looked-up locations. getUniform and getAttribute query the
 * current handle, so they belong after bind.
 */
package ly.img.android.opengl.canvas

import android.opengl.GLES20.*
import android.support.annotation.RawRes
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class GlShader(private val type: Int, @RawRes private val sourceId: Int) {

    fun source(): String = StateHandler.appContext.resources.openRawResource(sourceId)
        .bufferedReader().use { it.readText() }

    fun compile(source: String = source()) = glCreateShader(type).also {
        glShaderSource(it, source)
        glCompileShader(it)
    }
}

class GlVertexShader(@RawRes sourceId: Int) : GlShader(GL_VERTEX_SHADER, sourceId)

class GlFragmentShader(@RawRes sourceId: Int) : GlShader(GL_FRAGMENT_SHADER, sourceId)

abstract class GlProgram(private val vertexShader: GlVertexShader, private val fragmentShader: GlFragmentShader) {
    private var handle = 0
    private var isExternalTexture = false

    fun bind() {
        if (handle == 0) {
            var fragmentSource = fragmentShader.source()
            if (isExternalTexture) {
                // GLSL ES wants #extension ahead of any other code, so it is prepended; the
                // replace only matches the exact text sampler2D u_image.
                fragmentSource = "#extension GL_OES_EGL_image_external : require\n" +
                        fragmentSource.replace("sampler2D u_image", "samplerExternalOES u_image")
            }
            handle = glCreateProgram()
            glAttachShader(handle, vertexShader.compile())
            glAttachShader(handle, fragmentShader.compile(fragmentSource))
            glLinkProgram(handle)
        }
        glUseProgram(handle)
    }

    fun setProgramConfig(isExternalTexture: Boolean) {
        if (this.isExternalTexture != isExternalTexture) {
            this.isExternalTexture = isExternalTexture
            glDeleteProgram(handle)
            handle = 0
            onHandlesInvalid()
        }
    }

    fun getUniform(name: String) = glGetUniformLocation(handle, name)

    fun getAttribute(name: String) = glGetAttribLocation(handle, name)

    abstract fun onHandlesInvalid()
}
