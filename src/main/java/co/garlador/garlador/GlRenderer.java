/*
 * Sets up EGL and a GLES 2.0 program once, then draws each frame by uploading a bitmap into the
 * primary texture and drawing two triangles from fixed buffers. A constructor given a Surface runs
 * initialize, which builds the display, config, context and subclass surface, makes them current,
 * and then builds the program, buffers, texture settings and shader handles. A frame is presented,
 * with a timestamp and a buffer swap, only when its time is zero or more. GL and EGL errors are
 * read and logged only while Debugger is enabled.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws one bitmap as a full-screen textured quad with EGL14 and GLES 2.0. Subclasses supply the
 * shaders, EGL attributes, texture target and count, and the EGL surface through createEglSurface.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class GlRenderer {
    /**
     * Two triangles, top-left/bottom-left/bottom-right and top-left/bottom-right/top-right, share
     * the diagonal and together cover the quad.
     */
    private static final short[] INDICES = {0, 1, 2, 0, 2, 3};

    /**
     * Corners in normalized device coordinates, three floats each, so each vertex takes 12 bytes,
     * the stride used in drawFrame.
     */
    private static final float[] VERTICES = {
        // x, y, z
        -1.0f, 1.0f, 0.0f, // Top left
        -1.0f, -1.0f, 0.0f, // Bottom left
        1.0f, -1.0f, 0.0f, // Bottom right
        1.0f, 1.0f, 0.0f // Top right
    };

    /**
     * v is 0 on the top corners and texImage2D stores the bitmap's top row at t = 0, so the image
     * is drawn upright.
     */
    private static final float[] TEXTURE_COORDS = {
        // u, v
        0.0f, 0.0f, // Top Left
        0.0f, 1.0f, // Bottom Left
        1.0f, 1.0f, // Bottom Right
        1.0f, 0.0f // Top Right
    };

    /**
     * These start as the EGL "no" values, so release on an uninitialized renderer skips the EGL
     * teardown.
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    /**
     * Sized by getTextureCount; slot 0 is the texture that drawing samples, and slot 1 is the one
     * uploadBitmap(bitmap, false) fills.
     */
    private int[] textures;
    private int positionHandle, textureCoordHandle, textureHandle, program;
    private ShortBuffer indexBuffer;
    private FloatBuffer vertexBuffer, textureCoordBuffer;

    /**
     * initialize calls the abstract methods from inside this constructor, before subclass field
     * initializers run, so their implementations must not rely on subclass instance fields. With a
     * null Surface nothing is set up, and initialize must run before any draw.
     */
    GlRenderer(Surface surface) {
        if (surface != null) {
            this.surface = surface;
            initialize();
        }
    }

    /**
     * The EGL context must be current before any GLES20 call, textures must be sized before
     * setupTextures fills it, and shaders must be linked before fetchHandles looks up their
     * variables.
     */
    void initialize() {
        textures = new int[getTextureCount()];
        setupEgl();

        program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");

        setupBuffers();
        linkProgram();
        setupTextures();
        fetchHandles();
    }

    private void setupEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribList = getEglAttribs();

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(
            eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext =
            EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("null context");
        }

        // The subclass hands its surface back through setEglSurface, and the null check and
        // eglMakeCurrent below read that field.
        createEglSurface(configs[0]);

        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        // EGL contexts are current per thread, so later drawing must run on this thread, or on
        // another thread only after makeCurrent is called there.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Makes the OpenGL context and surface current.
     */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * A handle of -1 or a null matrix skips the matrix uniform; a null bitmap redraws whatever
     * texture 0 already holds.
     */
    private boolean drawFrame(Bitmap bitmap, long presentationTimeNs, int handle, float[] matrix) {
        GLES20.glUseProgram(getProgram());
        checkGlError("draw - glUseProgram");

        if (bitmap != null) {
            uploadBitmap(bitmap, true);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("Draw bitmap - glClear");

        GLES20.glEnableVertexAttribArray(getPositionHandle());
        checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");

        // Three floats per vertex with a 12-byte stride; the texture coordinates below use stride
        // 0, meaning two tightly packed floats.
        GLES20.glVertexAttribPointer(
            getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, getVertexBuffer());
        checkGlError("glVertexAttribPointer - positionHandle");

        // Enable texture coordinate handle
        GLES20.glEnableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");

        // Prepare the texturecoordinates
        GLES20.glVertexAttribPointer(getTextureCoordHandle(),
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            getTextureCoordBuffer());
        checkGlError("glVertexAttribPointer - textureCoordinateHandle");

        // Select the correct texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        // Points the sampler at texture unit 0, the unit just made active, where drawAndPresent
        // binds textures[0].
        GLES20.glUniform1i(getTextureHandle(), 0);
        checkGlError("glUniform1i");

        if (handle != -1 && matrix != null) {
            GLES20.glUniformMatrix4fv(handle, 1, false, matrix, 0);
            checkGlError("glUniformMatrix4fv - stMatrix");
        }

        boolean rendered = drawAndPresent(presentationTimeNs);

        GLES20.glDisableVertexAttribArray(getPositionHandle());
        checkGlError("glDisableVertexAttribArray - positionHandle");

        GLES20.glDisableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");

        return rendered;
    }

    boolean drawFrame(final Bitmap bitmap, long presentationTimeNs) {
        return drawFrame(bitmap, presentationTimeNs, -1, null);
    }

    /**
     * Leaves the chosen texture bound; texImage2D re-specifies the whole texture, so bitmaps of
     * different sizes can follow each other.
     */
    void uploadBitmap(@NonNull Bitmap bitmap, boolean isPrimary) {
        GLES20.glBindTexture(getTextureTarget(), textures[isPrimary ? 0 : 1]);
        checkGlError("glBindTexture - frame");

        // Update the current texture to show the correct bitmap.
        GLUtils.texImage2D(getTextureTarget(), 0, bitmap, 0);
        checkGlError("Draw bitmap - texImage2D");
    }

    /**
     * A negative presentation time draws without stamping or swapping and returns true. Example:
     * 33,000,000 ns stamps the frame at 33 ms and then swaps; if stamping fails the buffers are
     * still swapped, but the result is false.
     */
    private boolean drawAndPresent(long presentationTimeNs) {
        GLES20.glBindTexture(getTextureTarget(), getTextures()[0]);
        checkGlError("glBindTexture - drawTexture");

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("glDrawElements");

        boolean success = true;
        if (presentationTimeNs > -1) {
            if (!EGLExt.eglPresentationTimeANDROID(
                getEglDisplay(), getEglSurface(), presentationTimeNs)) {
                Debugger.logDebugFormatted("Failed to set timestamp: %d", presentationTimeNs);
                checkEglError("eglPresentationTimeANDROID");
                success = false;
            }

            if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
                Debugger.logDebug("Failed to swap buffers");
                checkEglError("eglSwapBuffers");
                success = false;
            }
        }

        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");

        return success;
    }

    private void setupBuffers() {
        // GL reads from native memory, so the buffers are direct and in native byte order: 8
        // floats x 4 = 32 bytes of texture coordinates, 12 x 4 = 48 bytes of vertices and 6 shorts
        // x 2 = 12 bytes of indices. Each put leaves the position at the end, so it is reset to 0
        // through Buffer, whose position method exists on every runtime.
        ByteBuffer bb = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureCoordBuffer = bb.asFloatBuffer();
        textureCoordBuffer.put(TEXTURE_COORDS);
        ((Buffer) textureCoordBuffer).position(0);

        bb = ByteBuffer.allocateDirect(VERTICES.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(VERTICES);
        ((Buffer) vertexBuffer).position(0);

        bb = ByteBuffer.allocateDirect(INDICES.length * 2);
        bb.order(ByteOrder.nativeOrder());
        indexBuffer = bb.asShortBuffer();
        indexBuffer.put(INDICES);
        ((Buffer) indexBuffer).position(0);
    }

    /**
     * A link failure does not throw; the program is deleted and set to 0, so fetchHandles, run
     * next by initialize, throws IllegalStateException.
     */
    private void linkProgram() {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderSource());
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderSource());

        GLES20.glAttachShader(getProgram(), vertexShader);
        checkGlError("Setup buffers - glAttachShader - vertexShader");

        GLES20.glAttachShader(getProgram(), fragmentShader);
        checkGlError("Setup buffers - glAttachShader - fragmentShader");

        GLES20.glLinkProgram(getProgram());
        checkGlError("Setup buffers - glLinkProgram");

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Debugger.logDebugFormatted("Could not link program: \n%s", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * The subclass shaders must name their variables vPosition, uTexture and aTexCoordinate; a
     * missing name yields -1.
     */
    void fetchHandles() {
        if (getProgram() == 0) {
            throw new IllegalStateException("Invalid program, can't get handles");
        }

        // Fetch a handle for the position
        positionHandle = GLES20.glGetAttribLocation(getProgram(), "vPosition");
        checkGlError("Setup textures - glGetAttribLocation - positionHandle");

        // Fetch handle for the texture.
        textureHandle = GLES20.glGetUniformLocation(getProgram(), "uTexture");
        checkGlError("Setup textures - glGetAttribLocation - textureHandle");

        // Fetch handle for the texture coordinates.
        textureCoordHandle = GLES20.glGetAttribLocation(getProgram(), "aTexCoordinate");
        checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
    }

    private void setupTextures() {
        if (getTextureCount() < 1) {
            return;
        }

        // Generate the texture ids.
        GLES20.glGenTextures(getTextureCount(), getTextures(), 0);
        checkGlError("Setup textures - glGenTextures");

        // Bind each texture and set its filtering and wrapping.
        for (int i = 0; i < getTextureCount(); i++) {
            // GLES 2.0 samples non-power-of-two textures only with clamp-to-edge wrapping and a
            // non-mipmap minification filter, and these settings meet both needs.
            GLES20.glBindTexture(getTextureTarget(), getTextures()[i]);
            checkGlError("Setup textures - glBindTexture");

            GLES20.glTexParameteri(getTextureTarget(),
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
            checkGlError("Setup textures - glTexParameterf - 1");

            GLES20.glTexParameteri(getTextureTarget(),
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
            checkGlError("Setup textures - glTexParameterf - 2");

            GLES20.glTexParameteri(getTextureTarget(),
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 3");

            GLES20.glTexParameteri(getTextureTarget(),
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 4");
        }

        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
    }

    /**
     * Destroys the surface and context before releasing the thread and terminating the display;
     * the fields then go back to the "no" values, so a second call skips the EGL teardown.
     */
    void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;

        // The Surface passed to the constructor, if any, is released too; callers must not use it
        // afterwards.
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    static void checkEglError(String msg) {
        if (!Debugger.isEnabled()) {
            return;
        }

        int error;
        error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Debugger.logWarn("%s: EGL error: 0x%x", msg, error);
        }
    }

    /**
     * glGetError returns and clears a single pending error flag, so an error left unread from an
     * earlier call can be logged under this message.
     */
    static void checkGlError(String msg) {
        if (!Debugger.isEnabled()) {
            return;
        }

        int error;
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Debugger.logWarn("%s: GLES20 error: 0x%x", msg, error);
        }
    }

    /**
     * Compile status is not read here; a shader that fails to compile shows up as a failed link in
     * linkProgram, which logs the program info log.
     */
    private static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);

        checkGlError("glCreateShader");

        GLES20.glShaderSource(shader, source);
        checkGlError("glShaderSource");

        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");

        if (shader == 0) {
            throw new RuntimeException("Unable to load shader");
        }

        return shader;
    }

    abstract String getVertexShaderSource();

    abstract String getFragmentShaderSource();

    /**
     * Called from setupEgl after the context exists and before it is made current; it must create
     * a surface for config and pass it to setEglSurface.
     */
    abstract void createEglSurface(EGLConfig config);

    /**
     * Must be at least 2 if uploadBitmap is called with isPrimary false.
     */
    abstract int getTextureCount();

    /**
     * Used for every bind, parameter and texImage2D call, for example GLES20.GL_TEXTURE_2D.
     */
    abstract int getTextureTarget();

    /**
     * Passed to eglChooseConfig, so the list must end with EGL14.EGL_NONE.
     */
    abstract int[] getEglAttribs();

    Surface getSurface() {
        return surface;
    }

    private int getPositionHandle() {
        return positionHandle;
    }

    private FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    private int getTextureCoordHandle() {
        return textureCoordHandle;
    }

    private FloatBuffer getTextureCoordBuffer() {
        return textureCoordBuffer;
    }

    private int getTextureHandle() {
        return textureHandle;
    }

    int[] getTextures() {
        return textures;
    }

    EGLSurface getEglSurface() {
        return eglSurface;
    }

    void setEglSurface(EGLSurface eglSurface) {
        this.eglSurface = eglSurface;
    }

    EGLDisplay getEglDisplay() {
        return eglDisplay;
    }

    int getProgram() {
        return program;
    }
}
