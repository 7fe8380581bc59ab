/*
 * Turns an Android ColorMatrix into what the shader reads: a column-major mat4 and a vec4 offset.
 */
package ly.img.android.pesdk.backend.programs

import android.graphics.ColorMatrix

internal class GlProgramFrameOpacity : GlProgramBase_FrameOpacity() {

    /** The 4x4 part of the 4x5 matrix goes in column-major, its offset column in 0..1. */
    fun setAndroidColorMatrix(colorMatrix: ColorMatrix) {
        val values = colorMatrix.array
        // Entry it reads row it % 4, column it / 4: it = 1 gives values[5], row 1 of column 0.
        setUniformColorMatrix(FloatArray(16) { values[it % 4 * 5 + it / 4] })
        setUniformColorOffset(FloatArray(4) { values[it * 5 + 4] / 255f })
    }
}
