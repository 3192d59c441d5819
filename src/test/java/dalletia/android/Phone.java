package dalletia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The phone's part in a run of the app, which Robolectric leaves out: it launches uAndroidActivity
 * as Android does, with an orientation sensor, an 800x480 surface and window focus, and ends it
 * the way a player does, with BACK.
 */
class Phone
{
    final ActivityController<uAndroidActivity> controller = Robolectric.buildActivity(uAndroidActivity.class);
    final uAndroidActivity activity = controller.get();
    final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    uAndroidView view;

    /** Past it, a launch that has not ended hangs: the JVM is halted, so that the run fails. */
    private static volatile long deadline = 0;

    static
    {
        Thread watchdog = new Thread(Phone::watch, "Phone watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static void watch()
    {
        while (deadline == 0 || System.currentTimeMillis() < deadline)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
        }
        System.err.println("Phone: the app hangs, the test JVM is halted");
        Runtime.getRuntime().halt(1);
    }

    /** Creates, starts, resumes and shows the activity; the game then waits for a surface. */
    static Phone start()
    {
        deadline = System.currentTimeMillis() + 60000;
        Phone phone = new Phone();
        // Above uAndroidSound's interface buffer, so that its thread paces its writes.
        ShadowAudioTrack.setMinBufferSize(8192);
        phone.controller.create();
        shadowOf(phone.sensorManager()).addSensor(phone.sensor);
        phone.controller.start().resume().visible();
        phone.view = (uAndroidView)((ViewGroup)phone.activity.findViewById(android.R.id.content)).getChildAt(0);
        return phone;
    }

    /** Starts the activity, gives it surface and focus, and waits until the game has OpenGL. */
    static Phone launch()
    {
        Phone phone = start();
        phone.surface();
        phone.controller.windowFocusChanged(true);
        phone.waitFor(Phone::glUp);
        return phone;
    }

    SensorManager sensorManager()
    {
        return (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
    }

    void surface()
    {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
        }
    }

    void surfaceDestroyed()
    {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(view.getHolder());
    }

    static boolean glUp()
    {
        return ((EGL10)EGLContext.getEGL()).eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT;
    }

    static boolean logged(String text)
    {
        return ShadowLog.getLogsForTag("dalletia").stream().anyMatch(item -> item.msg.contains(text));
    }

    boolean key(int action, int keyCode)
    {
        return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    /** Runs the UI thread until the condition holds; fails after ten seconds. */
    void waitFor(BooleanSupplier condition)
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); )
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Holds BACK until the game has returned and the activity finishes, then ends the activity. */
    void end()
    {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        waitFor(() -> logged("C++ thread terminating"));
        waitFor(activity::isFinishing);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        close();
    }

    /** Ends the activity as Android does: focus lost, paused, stopped, surface gone, destroyed. */
    void close()
    {
        controller.windowFocusChanged(false).pause().stop();
        surfaceDestroyed();
        controller.destroy();
        deadline = 0;
    }
}
