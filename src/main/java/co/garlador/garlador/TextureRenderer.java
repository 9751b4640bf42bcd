/*
 * Fills in GlRenderer's hooks so that it draws one 2D texture onto a window Surface. The EGL
 * config asks for 8-bit RGB, OpenGL ES 2 and recordable output, and the surface is a plain window
 * surface over the Surface given at construction. The shaders pass vertex positions through
 * unchanged and colour each fragment by sampling the single texture at the interpolated
 * coordinate.
 */
package co.garlador.garlador;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class TextureRenderer extends GlRenderer {

    TextureRenderer(Surface surface) {
        super(surface);
    }

    @Override
    int[] getEglAttribs() {
        // EGL_RECORDABLE_ANDROID requests a config whose surfaces can feed a video encoder; the
        // attribute list must end with EGL_NONE.
        return new int[] {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
    }

    @Override
    void createEglSurface(EGLConfig config) {
        // No extra surface attributes
        final int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };

        // The last argument is the offset into surfaceAttribs.
        this.setEglSurface(EGL14.eglCreateWindowSurface(this.getEglDisplay(), config, this.getSurface(), surfaceAttribs, 0));
        // Checks the EGL error right after the create call, before a later EGL call can replace
        // it.
        this.checkEglError("eglCreateWindowSurface");
    }

    @Override
    int getTextureCount() {
        // A single texture.
        return 1;
    }

    @Override
    int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    @Override
    String getVertexShaderSource() {
        return "attribute vec4 vPosition;" +
                "attribute vec2 aTexCoordinate;" +
                "varying vec2 vTexCoordinate;" +
                "void main() {" +
                "  gl_Position = vPosition;" +
                "  vTexCoordinate = aTexCoordinate;" +
                "}";
    }

    @Override
    String getFragmentShaderSource() {
        // ES 2 fragment shaders need a default float precision; the texture coordinate is still
        // read at highp.
        return "precision mediump float;" +
                "varying highp vec2 vTexCoordinate;" +
                "uniform sampler2D uTexture;" +
                "void main() {" +
                "  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
                "}";
    }
}
