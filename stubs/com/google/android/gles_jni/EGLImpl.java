/*
 * Stand-in for the phone's EGL (the device's renderer), which the JVM lacks: an in-memory EGL 1.4
 * with one display and a few frame buffer configurations. It keeps the display's state, the
 * contexts and window surfaces made on it, the current binding and the last error, and checks
 * its arguments as EGL does. Nothing is drawn. Only the members that uAndroidGl calls do work,
 * and eglGetCurrentContext, which tells that OpenGL is up.
 */
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10
{
    private static final int[] ATTRIBUTES = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
                                             EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_RENDERABLE_TYPE};
    /** Values of ATTRIBUTES for each configuration; renderable type 4 is OpenGL ES 2, 1 ES 1. */
    private static final int[][] CONFIG_VALUES = {{4, 4, 4, 4, 0, 0, 5},
                                                  {8, 8, 8, 8, 24, 8, 5},
                                                  {8, 8, 8, 0, 0, 0, 5},
                                                  {5, 6, 5, 0, 0, 0, 5},
                                                  {5, 6, 5, 0, 16, 0, 1}};

    private final EGLDisplay display = new EGLDisplayImpl(1);
    private final EGLConfig[] configs = new EGLConfig[CONFIG_VALUES.length];
    private final Set<Object> contexts = new HashSet<Object>();
    private final Set<Object> surfaces = new HashSet<Object>();
    private boolean initialized = false;
    /**
     * A single binding shared by all threads, whereas EGL makes a context current per thread; so a
     * context bound on the game's thread is also seen by Phone.glUp on the test thread.
     */
    private EGLContext currentContext = EGL_NO_CONTEXT;
    private EGLSurface currentSurface = EGL_NO_SURFACE;
    private long lastHandle = 0;
    /**
     * A single error for all threads, whereas EGL keeps the last error per thread.
     */
    private int error = EGL_SUCCESS;

    public EGLImpl()
    {
        for (int i = 0; i < configs.length; i++)
            configs[i] = new EGLConfigImpl(i + 1);
    }

    private boolean fail(int code)
    {
        error = code;
        return false;
    }

    private boolean check(boolean ok, int code)
    {
        return ok || fail(code);
    }

    private boolean valid(EGLDisplay dpy)
    {
        return check(dpy == display, EGL_BAD_DISPLAY) && check(initialized, EGL_NOT_INITIALIZED);
    }

    private boolean known(EGLConfig config)
    {
        return check(indexOf(config) >= 0, EGL_BAD_CONFIG);
    }

    private <T> T made(Set<Object> set, T handle)
    {
        set.add(handle);
        return handle;
    }

    private int indexOf(Object config)
    {
        for (int i = 0; i < configs.length; i++)
            if (configs[i] == config)
                return i;
        return -1;
    }

    private static int attributeIndex(int attribute)
    {
        for (int i = 0; i < ATTRIBUTES.length; i++)
            if (ATTRIBUTES[i] == attribute)
                return i;
        return -1;
    }

    public synchronized EGLDisplay eglGetDisplay(Object displayId)
    {
        return (displayId == EGL_DEFAULT_DISPLAY) ? display : EGL_NO_DISPLAY;
    }

    public synchronized boolean eglInitialize(EGLDisplay dpy, int[] majorMinor)
    {
        if (!check(dpy == display, EGL_BAD_DISPLAY))
            return false;
        initialized = true;
        if (majorMinor != null)
        {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    public synchronized boolean eglTerminate(EGLDisplay dpy)
    {
        if (dpy != display)
            return fail(EGL_BAD_DISPLAY);
        initialized = false;
        contexts.clear();
        surfaces.clear();
        currentContext = EGL_NO_CONTEXT;
        currentSurface = EGL_NO_SURFACE;
        return true;
    }

    public synchronized int eglGetError()
    {
        int e = error;
        error = EGL_SUCCESS;
        return e;
    }

    /** Sizes are minimums, the renderable type a mask of bits that must all be set. */
    public synchronized boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, EGLConfig[] chosen, int size, int[] count)
    {
        if (!valid(dpy))
            return false;
        int n = 0;
        for (int c = 0; c < configs.length; c++)
        {
            boolean matches = true;
            // Attributes outside ATTRIBUTES fail with EGL_BAD_ATTRIBUTE, though EGL accepts many
            // more. Matches come back in table order, not in EGL's sort order.
            for (int i = 0; attribList[i] != EGL_NONE; i += 2)
            {
                int a = attributeIndex(attribList[i]);
                if (a < 0)
                    return fail(EGL_BAD_ATTRIBUTE);
                int have = CONFIG_VALUES[c][a], want = attribList[i + 1];
                matches &= (attribList[i] == EGL_RENDERABLE_TYPE) ? ((have & want) == want) : (have >= want);
            }
            if (matches && (chosen == null || n < size))
            {
                if (chosen != null)
                    chosen[n] = configs[c];
                n++;
            }
        }
        count[0] = n;
        return true;
    }

    public synchronized boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value)
    {
        if (!valid(dpy) || !known(config))
            return false;
        int a = attributeIndex(attribute);
        if (a < 0)
            return fail(EGL_BAD_ATTRIBUTE);
        value[0] = CONFIG_VALUES[indexOf(config)][a];
        return true;
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext shareContext, int[] attribList)
    {
        if (!valid(dpy) || !known(config)
            || !check(shareContext == EGL_NO_CONTEXT || contexts.contains(shareContext), EGL_BAD_CONTEXT))
            return EGL_NO_CONTEXT;
        // The attribute list, such as the client version, is ignored here, whereas EGL applies it.
        return made(contexts, new EGLContextImpl(++lastHandle));
    }

    public synchronized boolean eglDestroyContext(EGLDisplay dpy, EGLContext context)
    {
        return valid(dpy) && check(contexts.remove(context), EGL_BAD_CONTEXT);
    }

    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object nativeWindow, int[] attribList)
    {
        if (!valid(dpy) || !known(config) || !check(nativeWindow != null, EGL_BAD_NATIVE_WINDOW))
            return EGL_NO_SURFACE;
        return made(surfaces, new EGLSurfaceImpl(++lastHandle));
    }

    public synchronized boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface)
    {
        return valid(dpy) && check(surfaces.remove(surface), EGL_BAD_SURFACE);
    }

    public synchronized boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context)
    {
        if (!valid(dpy))
            return false;
        if (context != EGL_NO_CONTEXT || draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE)
        {
            // Draw and read must be the same surface here, whereas EGL allows separate ones.
            if (!check(contexts.contains(context), EGL_BAD_CONTEXT) || !check(surfaces.contains(draw), EGL_BAD_SURFACE)
                || !check(draw == read, EGL_BAD_MATCH))
                return false;
        }
        currentContext = context;
        currentSurface = draw;
        return true;
    }

    public synchronized boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface)
    {
        return valid(dpy) && check(surfaces.contains(surface) && surface == currentSurface, EGL_BAD_SURFACE);
    }

    public synchronized EGLContext eglGetCurrentContext()
    {
        return currentContext;
    }

    private static UnsupportedOperationException unsupported()
    {
        return new UnsupportedOperationException("not in the EGL stand-in");
    }

    /**
     * These throw UnsupportedOperationException, while EGL carries them out.
     */
    public boolean eglCopyBuffers(EGLDisplay dpy, EGLSurface surface, Object pixmap) { throw unsupported(); }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList) { throw unsupported(); }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig config, Object pixmap, int[] attribList) { throw unsupported(); }
    public boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] configs, int size, int[] count) { throw unsupported(); }
    public EGLDisplay eglGetCurrentDisplay() { throw unsupported(); }
    public EGLSurface eglGetCurrentSurface(int readdraw) { throw unsupported(); }
    public boolean eglQueryContext(EGLDisplay dpy, EGLContext context, int attribute, int[] value) { throw unsupported(); }
    public String eglQueryString(EGLDisplay dpy, int name) { throw unsupported(); }
    public boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute, int[] value) { throw unsupported(); }
    public boolean eglReleaseThread() { throw unsupported(); }
    public boolean eglWaitGL() { throw unsupported(); }
    public boolean eglWaitNative(int engine, Object bindTarget) { throw unsupported(); }
}
