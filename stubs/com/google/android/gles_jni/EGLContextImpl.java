/*
 * Stand-in for the phone's EGLContextImpl: an EGL context handle without the native GLImpl, which
 * the JVM cannot load. Only EGLImpl of stubs/ makes and reads it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
    long mEGLContext;

    public EGLContextImpl(long ctx)
    {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL()
    {
        throw new UnsupportedOperationException("no GL in the EGL stand-in");
    }
}
