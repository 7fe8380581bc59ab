package ly.img.android.pesdk.backend.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.frame.R;

abstract class GlProgramBase_FrameOpacity extends GlProgram {
    /**
     * Cached location of the uniform, -1 until it is looked up.
     */
    private int u_image_handle = -1;

    /**
     * Run {@link GlProgram#bind()} before call this method
     *
     * @see GlProgram#bind()
     */
    public void setUniformImage(GlTexture u_image) {
        // Looked up once, then cached until onHandlesInvalid clears it.
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        u_image.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    private int u_colorOffset_handle = -1;

    /**
     * Run {@link GlProgram#bind()} before call this method
     *
     * @see GlProgram#bind()
     */
    public void setUniformColorOffset(float u_colorOffsetX, float u_colorOffsetY, float u_colorOffsetZ, float u_colorOffsetW) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4f(u_colorOffset_handle, u_colorOffsetX, u_colorOffsetY, u_colorOffsetZ, u_colorOffsetW);
    }

    /**
     * Run {@link GlProgram#bind()} before call this method
     *
     * @see GlProgram#bind()
     */
    public void setUniformColorOffset(@Size(4) float[] u_colorOffset) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        // Count 1 uploads one vec4, the four floats starting at index 0.
        GLES20.glUniform4fv(u_colorOffset_handle, 1, u_colorOffset, 0);
    }

    private int u_colorMatrix_handle = -1;

    /**
     * Run {@link GlProgram#bind()} before call this method
     *
     * @see GlProgram#bind()
     */
    public void setUniformColorMatrix(@Size(16) float[] u_colorMatrix) {
        if (u_colorMatrix_handle == -1) {
            u_colorMatrix_handle = getUniform("u_colorMatrix");
        }
        // OpenGL ES 2.0 requires transpose to be false, so the 16 values are read in column-major
        // order, starting at index 0.
        GLES20.glUniformMatrix4fv(u_colorMatrix_handle, 1, false, u_colorMatrix, 0);
    }


    /**
     * Resetting to -1 makes each setter look its location up again on its next call, so locations
     * from before the handles became invalid are never reused.
     */
    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_colorOffset_handle = -1;
        u_colorMatrix_handle = -1;
    }

    public GlProgramBase_FrameOpacity() {
        super(new GlVertexShader(R.raw.vertex_shader_layer), new GlFragmentShader(R.raw.fragment_shader_frame_opacity));
    }
}
