/*
 * Keeps the latest YV12 frame in three direct buffers under frameLock: writeYuvData fills them on
 * the decoding thread, and onDrawFrame uploads them on the GL thread as three single-channel
 * textures that the fragment shader turns into RGB. moveTouchEvent changes scale and offsets under
 * zoomLock on the UI thread, and the vertex shader applies them to a full-screen quad, so zooming
 * scales the picture about the view's centre and panning shifts it. onSurfaceCreated builds the
 * program and textures that onDrawFrame uses. writeYuvData and moveTouchEvent both ask the view to
 * redraw.
 */
package com.camera.component;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the YV12 frames handed to writeYuvData with one GL texture per plane, and zooms and pans
 * them with two-finger and one-finger touches.
 *
 * loadComplete fires for every frame (the screen keeps the first one after each play or seek);
 * it and takeImage are called on the decoding thread, as each frame arrives.
 */
public class ShaderRender implements GLSurfaceView.Renderer {

    /**
     * Zoom limit. Offsets are kept within scale - 1, so at 4x the quad's left edge (-4 + offset)
     * reaches no further right than -1, and the picture always covers the view.
     */
    private static final float MAX_SCALE = 4f;

    /**
     * Each corner is scaled, then shifted. At scale 2 and offset 0.5, corner -1 lands at -1.5 and
     * corner 1 at 2.5.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "uniform vec2 uScale;\n"
            + "uniform vec2 uOffset;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(aPosition * uScale + uOffset, 0.0, 1.0);\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * Expands limited-range samples: y loses 0.0625 and is stretched by 1.164, so a luma of 16/256
     * gives black, and the chroma values are centred on 0.5 before they are mixed in.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "    float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n"
            + "    float u = texture2D(uTexture, vTexCoord).r - 0.5;\n"
            + "    float v = texture2D(vTexture, vTexCoord).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}\n";

    /**
     * Triangle-strip order: bottom-left, bottom-right, top-left, top-right, in clip space.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * t is 1 at the bottom corners and 0 at the top ones, so the plane's first row, the top of the
     * image, is drawn at the top of the view.
     */
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    public GLSurfaceView glSurfaceView;

    public interface RenderListener {
        /**
         * The only call in this class passes 0 as port.
         */
        void loadComplete(int port, int width, int heigth);
        void takeImage(byte[] buf, int width, int heigth);
    }

    private RenderListener listener;
    /**
     * Volatile because setTakeImage writes it on another thread and writeYuvData reads and clears
     * it on the decoding thread.
     */
    private volatile boolean takeImage = false;

    /**
     * Guards the three planes and the frame size, which the decoding thread writes and the GL
     * thread reads.
     */
    private final Object frameLock = new Object();
    private ByteBuffer yPlane;
    private ByteBuffer uPlane;
    private ByteBuffer vPlane;
    private int frameWidth;
    private int frameHeight;

    private int program;
    /**
     * One texture per plane, and the index is also the texture unit: 0 is Y, 1 is U, 2 is V.
     */
    private int[] textures = new int[3];
    private FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    private FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);

    /**
     * Guards scale, the offsets and the touch-tracking fields below.
     */
    private final Object zoomLock = new Object();
    private float scale = 1f;
    /**
     * Offsets in clip-space units (the view spans -1 to 1), kept within ±(scale - 1).
     */
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float lastX;
    private float lastY;
    /**
     * Finger spacing when the second finger went down; 0 means no pinch is in progress.
     */
    private float startDistance = 0f;
    private float startScale = 1f;

    public ShaderRender(GLSurfaceView view) {
        glSurfaceView = view;
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    /**
     * One decoded frame: yuv is its semi-planar form (what takeImage hands on), yv12 its planar
     * form, which is drawn.
     */
    public void writeYuvData(byte[] yuv, byte[] yv12, int width, int height) {
        // For 640x480, ySize is 307200 and qSize 76800, so yv12 must hold at least 460800 bytes.
        int ySize = width * height;
        int qSize = ySize / 4;
        synchronized (frameLock) {
            // The buffers are only reallocated when the luma area changes. 640x480 and 480x640
            // share them, since all three plane sizes match.
            if (yPlane == null || yPlane.capacity() != ySize) {
                yPlane = ByteBuffer.allocateDirect(ySize);
                uPlane = ByteBuffer.allocateDirect(qSize);
                vPlane = ByteBuffer.allocateDirect(qSize);
            }
            // clear, put, then flip leaves the position at 0 and the limit at the plane size,
            // which is what glTexImage2D reads.
            yPlane.clear();
            yPlane.put(yv12, 0, ySize).flip();
            // YV12 stores V before U, so the first quarter-size plane goes to vPlane.
            vPlane.clear();
            vPlane.put(yv12, ySize, qSize).flip();
            uPlane.clear();
            uPlane.put(yv12, ySize + qSize, qSize).flip();
            frameWidth = width;
            frameHeight = height;
        }
        // Read once, so both callbacks go to the same listener.
        RenderListener l = listener;
        if (l != null) {
            l.loadComplete(0, width, height);
            if (takeImage) {
                // Cleared before the callback, so one setTakeImage(true) hands on exactly one
                // frame.
                takeImage = false;
                l.takeImage(yuv, width, height);
            }
        }
        glSurfaceView.requestRender();
    }

    /**
     * Two fingers zoom between 1x and MAX_SCALE; one finger pans while zoomed.
     */
    public void moveTouchEvent(MotionEvent event) {
        synchronized (zoomLock) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The first finger's position is where a pan starts.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch starts from the current scale, so zooms build on each other.
                    startDistance = spacing(event);
                    startScale = scale;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    startDistance = 0f;
                    // Panning carries on from a finger that stays down: pointer 1 if pointer 0
                    // lifted, otherwise pointer 0.
                    int stay = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(stay);
                    lastY = event.getY(stay);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() >= 2 && startDistance > 0f) {
                        // If the fingers go from 200 px to 400 px apart with startScale 1, scale
                        // becomes 2, clamped to the range 1 to MAX_SCALE.
                        scale = Math.max(1f, Math.min(MAX_SCALE, startScale * spacing(event) / startDistance));
                    } else if (scale > 1f) {
                        // Pixels become clip units: on a 1080 px wide view, a 540 px drag to the
                        // right adds 1.0. Y is subtracted because screen y grows downward while
                        // clip y grows upward.
                        offsetX += 2f * (event.getX() - lastX) / glSurfaceView.getWidth();
                        offsetY -= 2f * (event.getY() - lastY) / glSurfaceView.getHeight();
                    }
                    // At scale 1 the limit is 0, so zooming fully back out also re-centres the
                    // picture.
                    float limit = scale - 1f;
                    offsetX = Math.max(-limit, Math.min(limit, offsetX));
                    offsetY = Math.max(-limit, Math.min(limit, offsetY));
                    // Updated on every move, so each move adds only its own step.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                default:
                    break;
            }
        }
        glSurfaceView.requestRender();
    }

    public boolean isZoom() {
        synchronized (zoomLock) {
            return scale > 1f;
        }
    }

    /**
     * The next frame goes to the listener's takeImage.
     */
    public void setTakeImage(boolean take) {
        takeImage = take;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time the surface is created, so the program and textures are
        // rebuilt along with it.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Rows are unpacked byte by byte. A 100 px wide frame has 50-byte chroma rows, which the
        // default 4-byte alignment would misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // With no frame yet, only this clear to the black set in onSurfaceCreated is shown.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        synchronized (frameLock) {
            if (yPlane == null) {
                return;
            }
            // All three planes are uploaded on every draw while frameLock is held, so writeYuvData
            // cannot overwrite a plane mid-upload.
            loadTexture(0, "yTexture", yPlane, frameWidth, frameHeight);
            // Chroma planes are half size in each direction: 320x240 for a 640x480 frame.
            loadTexture(1, "uTexture", uPlane, frameWidth / 2, frameHeight / 2);
            loadTexture(2, "vTexture", vPlane, frameWidth / 2, frameHeight / 2);
        }
        synchronized (zoomLock) {
            // The same factor on both axes keeps the aspect ratio while zoomed.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScale"), scale, scale);
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uOffset"), offsetX, offsetY);
        }
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        // Four vertices as a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Binds the unit's texture, uploads the plane as luminance so the shader reads its value from
     * .r, and points the named sampler at that unit.
     */
    private void loadTexture(int unit, String name, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    /**
     * Compiles the source and returns the shader handle for glAttachShader.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Distance in pixels between pointers 0 and 1, which requires two pointers; offsets of 3 and 4
     * give 5.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * GL reads client-side vertex arrays from direct, native-order memory. 8 floats take 32 bytes,
     * and the position is reset to 0 so reading starts at the first value.
     */
    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
