/*
 * Implements EGL10 so that only the current context does any work: eglGetCurrentContext hands back
 * a context whose GL is one shared dynamic proxy of GL10, and that proxy answers glReadPixels with
 * a fixed two-colour picture. The other EGL calls report failure or null, while eglGetError
 * reports success. A caller that reads the current context's pixels into an IntBuffer therefore
 * gets a known frame it can check after decoding.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * The device's EGL, a stand-in on the test classpath in place of the native one: the current
 * context's glReadPixels reads the top half red and the bottom half blue, rows from the bottom.
 */
public class EGLImpl implements EGL10 {

    /**
     * Built once and shared by every context that eglGetCurrentContext returns. The handler
     * matches calls by method name, and calls other than glReadPixels write nothing.
     */
    private static final GL GL_STANDIN = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("glReadPixels")) {
                    // glReadPixels(x, y, width, height, format, type, pixels) puts the buffer at
                    // index 6 and width and height at 2 and 3; x, y, format and type are not read.
                    IntBuffer pixels = (IntBuffer) args[6];
                    // The absolute put(i, value) writes from index 0 without moving the buffer's
                    // position. For an 8 by 4 read, count is 32: entries 0 to 15, the bottom two
                    // rows, get blue and entries 16 to 31 get red.
                    int count = (Integer) args[2] * (Integer) args[3];
                    for (int i = 0; i < count; i++) {
                        // the bytes R, G, B, A of one pixel, read as a little-endian int
                        pixels.put(i, i < count / 2 ? 0xFFFF0000 : 0xFF0000FF);
                    }
                }
                return null;
            });

    @Override
    public EGLContext eglGetCurrentContext() {
        // Each call returns a new context object, but all of them return the same GL.
        return new EGLContext() {
            @Override
            public GL getGL() {
                return GL_STANDIN;
            }
        };
    }

    public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { return false; }
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
    public EGLDisplay eglGetCurrentDisplay() { return null; }
    public EGLSurface eglGetCurrentSurface(int r) { return null; }
    public EGLDisplay eglGetDisplay(Object d) { return null; }
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
    public String eglQueryString(EGLDisplay d, int n) { return null; }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
    public boolean eglReleaseThread() { return false; }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
    public boolean eglTerminate(EGLDisplay d) { return false; }
    public boolean eglWaitGL() { return false; }
    public boolean eglWaitNative(int e, Object n) { return false; }
}
