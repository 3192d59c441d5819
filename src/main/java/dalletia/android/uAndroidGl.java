/*
 * Holds one process-wide EGL display, config, context and window surface in static fields, so only
 * one OpenGL ES 2 context exists at a time. createContext must run before attachSurface, which
 * creates a window surface for a SurfaceHolder and makes the context current on it. swapBuffers
 * then presents frames, and detachSurface and destroyContext tear things down in reverse order.
 * Setup failures throw Err after releasing whatever was already acquired. A lost context reported
 * by eglMakeCurrent or eglSwapBuffers is not thrown; it is recorded in a flag that isReadyToRender
 * checks, and only the next createContext clears it.
 */
package dalletia.android;

import android.opengl.EGL14;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class uAndroidGl
{
  static class Err extends Exception
  {
    public Err(String message)
    {
      super(message);
    }

    @Override
    public String toString()
    {
      return "uAndroidGl Error: " + getMessage();
    }
  }

  private static final String TAG = "dalletia";

  private static EGL10          egl        = null;
  /**
   * Filled by eglInitialize with the major and minor EGL version.
   */
  private static int[]          eglVersion = new int[2];
  private static EGLDisplay     eglDisp    = null;
  private static EGLSurface     eglSurface = null;
  private static EGLConfig      eglConfig  = null;
  private static EGLContext     eglContext = null;
  /**
   * Set when EGL reports EGL_CONTEXT_LOST while making the context current or swapping; reset only
   * at the start of createContext.
   */
  private static boolean        contextLost = false;

  static boolean isContextCreated()
  {
    return eglContext != null;
  }

  static boolean isContextLost()
  {
    return contextLost;
  }

  static boolean isSurfaceAttached()
  {
    return eglSurface != null;
  }

  /**
   * Does not test the context itself, but a surface can only be attached once a context exists.
   */
  static boolean isReadyToRender()
  {
    return isSurfaceAttached() && !isContextLost();
  }

  static void createContext() throws Err
  {
    Log.i(TAG, "uAndroidGl.createContext");

    // Recreating first tears down any existing surface, context and display, so repeated calls do
    // not stack EGL objects.
    if (eglContext != null)
      destroyContext();

    contextLost = false;

    egl = (EGL10)EGLContext.getEGL();

    eglDisp = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    if (eglDisp == EGL10.EGL_NO_DISPLAY)
    {
      int err = egl.eglGetError();
      throw new Err("Could not find EGL display: " + err);
    }

    // On failure the display is only cleared, not terminated, because it was never initialized.
    if (!egl.eglInitialize(eglDisp, eglVersion))
    {
      int err = egl.eglGetError();
      eglDisp = null;

      throw new Err("Could not initialize EGL display connection: " + err);
    }

    {
      // The sizes are minimums: any config with at least 4 bits per colour channel that supports
      // ES 2 matches. Alpha, depth and stencil may be any size, and the loop below chooses among
      // them.
      int[] attribList = {EGL10.EGL_RED_SIZE,           4,
                          EGL10.EGL_GREEN_SIZE,         4,
                          EGL10.EGL_BLUE_SIZE,          4,
                          EGL10.EGL_ALPHA_SIZE,         0,
                          EGL10.EGL_DEPTH_SIZE,         0,
                          EGL10.EGL_STENCIL_SIZE,       0,
                          EGL10.EGL_RENDERABLE_TYPE,    EGL14.EGL_OPENGL_ES2_BIT,
                          EGL10.EGL_NONE};

      int[] ret = new int[1];
      // The first call passes a null array so EGL only reports the match count in ret[0]; the
      // second call fetches that many configs.
      if (!egl.eglChooseConfig(eglDisp, attribList, null, 0, ret))
      {
        int err = egl.eglGetError();
        egl.eglTerminate(eglDisp);
        eglDisp = null;

        throw new Err("Failed to get number of suitable EGL frame buffer configurations: " + err);
      }

      int cfgCount = ret[0];
      if (cfgCount <= 0)
      {
        egl.eglTerminate(eglDisp);
        eglDisp = null;

        throw new Err("Zero number of suitable EGL frame buffer configurations.");
      }

      EGLConfig[] cfgs = new EGLConfig[cfgCount];
      if (!egl.eglChooseConfig(eglDisp, attribList, cfgs, cfgCount, ret))
      {
        int err = egl.eglGetError();
        egl.eglTerminate(eglDisp);
        eglDisp = null;

        throw new Err("Failed to get suitable EGL frame buffer configurations: " + err);
      }

      // The count is re-read because the second call reports how many entries it actually filled.
      cfgCount = ret[0];

      int bestI = 0,
          bestR = 0, bestG = 0, bestB = 0, bestA = 0, bestD = 0, bestS = 0;

      for (int cfgIndex = 0; cfgIndex < cfgCount; ++cfgIndex)
      {
        EGLConfig cfg = cfgs[cfgIndex];

        // A failed attribute query counts as 0 bits.
        int r = (egl.eglGetConfigAttrib(eglDisp, cfg, EGL10.EGL_RED_SIZE,     ret))?(ret[0]):(0),
            g = (egl.eglGetConfigAttrib(eglDisp, cfg, EGL10.EGL_GREEN_SIZE,   ret))?(ret[0]):(0),
            b = (egl.eglGetConfigAttrib(eglDisp, cfg, EGL10.EGL_BLUE_SIZE,    ret))?(ret[0]):(0),
            a = (egl.eglGetConfigAttrib(eglDisp, cfg, EGL10.EGL_ALPHA_SIZE,   ret))?(ret[0]):(0),
            d = (egl.eglGetConfigAttrib(eglDisp, cfg, EGL10.EGL_DEPTH_SIZE,   ret))?(ret[0]):(0),
            s = (egl.eglGetConfigAttrib(eglDisp, cfg, EGL10.EGL_STENCIL_SIZE, ret))?(ret[0]):(0);

        Log.i(TAG, "Available EGL frame buffer configuration: " + r + "/" + g + "/" + b + "/" + a + "/" + d + "/" + s + "\n");

        // The first config starts as the best and is replaced when one of three tests holds. It
        // has the same colour bits but fewer alpha, depth and stencil bits. Or it has more colour
        // bits while the best is under 16. Or it has fewer total bits while still having at least
        // 16 colour bits. Example: with 8/8/8/8/24/8 as best (64 bits), 5/6/5/0/0/0 (16 colour
        // bits, 16 total) wins by the last test.
        if ((cfgIndex == 0) ||
            ((r+g+b == bestR+bestG+bestB) && (a+d+s < bestA+bestD+bestS)) ||
            ((r+g+b > bestR+bestG+bestB) && (bestR+bestG+bestB < 16)) ||
            ((r+g+b+a+d+s < bestR+bestG+bestB+bestA+bestD+bestS) && (r+g+b >= 16)))
        {
          bestI = cfgIndex;
          bestR = r; bestG = g; bestB = b; bestA = a; bestD = d; bestS = s;
        }
      }

      Log.i(TAG, "Using EGL frame buffer configuration: " + bestR + "/" + bestG + "/" + bestB + "/" + bestA + "/" + bestD + "/" + bestS + "\n");

      eglConfig = cfgs[bestI];
    }

    // Asks for client version 2 to match the ES 2 renderable bit requested above. EGL_NO_CONTEXT
    // is mapped to null so that isContextCreated reflects failure.
    eglContext = egl.eglCreateContext(eglDisp, eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
    if (eglContext == EGL10.EGL_NO_CONTEXT)
      eglContext = null;

    if (eglContext == null)
    {
      int err = egl.eglGetError();
      eglConfig = null;

      egl.eglTerminate(eglDisp);
      eglDisp = null;

      throw new Err("Failed to create EGL context: " + err);
    }
  }

  /**
   * Each step checks its field first, so this can run repeatedly or after a partial createContext.
   * The surface goes first because detaching unbinds the context, and the display is terminated
   * last because the other calls need it.
   */
  static void destroyContext()
  {
    if (eglSurface != null)
      detachSurface();

    eglConfig = null;

    if (eglContext != null)
    {
      egl.eglDestroyContext(eglDisp, eglContext);
      eglContext = null;
    }

    if (eglDisp != null)
    {
      egl.eglTerminate(eglDisp);
      eglDisp = null;
    }
  }

  /**
   * A context is required, and any existing surface is replaced.
   */
  static void attachSurface(SurfaceHolder surfaceHolder) throws Err
  {
    Log.i(TAG, "uAndroidGl.attachSurface");

    if (eglSurface != null)
      detachSurface();

    if (eglContext == null)
      throw new Err("Context bust be created before attaching surface");

    // The window surface uses the config chosen in createContext, so the context and surface are
    // compatible.
    eglSurface = egl.eglCreateWindowSurface(eglDisp, eglConfig, surfaceHolder, null);
    if (eglSurface == EGL10.EGL_NO_SURFACE)
      eglSurface = null; 

    if (eglSurface == null)
    {
      int err = egl.eglGetError();
      throw new Err("Failed to create EGL window surface: " + err);
    }

    // Binds the context for both drawing and reading on the calling thread. On EGL_CONTEXT_LOST
    // the surface is kept and the flag is set so the caller can recreate the context; any other
    // error destroys the surface and throws.
    if (!egl.eglMakeCurrent(eglDisp, eglSurface, eglSurface, eglContext))
    {
      int err = egl.eglGetError();

      if (err != EGL11.EGL_CONTEXT_LOST)
      {
        egl.eglDestroySurface(eglDisp, eglSurface);
        eglSurface = null;

        throw new Err("Failed to attach EGL context: " + err);
      }

      contextLost = true;
    }
  }

  static void detachSurface()
  {
    if (eglSurface != null)
    {
      // Unbinds the context before destroying the surface so the surface is no longer current when
      // it is released.
      egl.eglMakeCurrent(eglDisp, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      egl.eglDestroySurface(eglDisp, eglSurface);
      eglSurface = null;
    }
  }

  /**
   * Does nothing without a surface. Context loss sets the flag instead of throwing, so a render
   * loop can check isReadyToRender.
   */
  static void swapBuffers() throws Err
  {
    if (eglSurface != null)
    {
      if (!egl.eglSwapBuffers(eglDisp, eglSurface))
      {
        int err = egl.eglGetError();
        if (err != EGL11.EGL_CONTEXT_LOST)
        {
          throw new Err("Failed to swap EGL buffer: " + err);
        }

        contextLost = true;
      }
    }
  }
}
