/*
 * Drives uAndroidActivity through Phone and checks its launch, lifecycle and exit. The game must
 * wait for a surface and then for window focus before OpenGL comes up, and a second activity gets
 * an error dialog. Pause and resume take the orientation listener away and give it back, BACK ends
 * the game, and destroying the activity lets the game's thread end before the process is killed.
 * Each test ends with Phone.end or Phone.close, so the watchdog deadline is cleared again.
 */
package dalletia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class uAndroidActivityTest
{
    @Test
    public void launchStartsTheGameOnTheSurfaceSizeAndRefusesASecondActivity() throws Exception
    {
        Phone phone = Phone.start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, phone.activity.getRequestedOrientation());
        // The 200 ms pause gives the game time to start OpenGL if it wrongly would; with no
        // surface yet, it must not have logged startGl.
        Thread.sleep(200);
        assertFalse(Phone.logged("startGl"));
        phone.surface();
        phone.waitFor(() -> Phone.logged("startGl: waiting"));
        // The size is the 800x480 that Phone.surface passes to surfaceChanged.
        assertEquals(800, uAndroid.getScreenWidth());
        assertEquals(480, uAndroid.getScreenHeight());
        phone.controller.windowFocusChanged(true);
        phone.waitFor(Phone::glUp);

        // A second activity in the same process is only created, never started; the running game
        // must answer with the error dialog.
        Robolectric.buildActivity(uAndroidActivity.class).create();
        phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("ERROR: Multiple activities not allowed.",
                     shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        phone.end();
    }

    @Test
    public void lifecycleReachesTheGame()
    {
        Phone phone = Phone.launch();
        ShadowSensorManager sensors = shadowOf(phone.sensorManager());
        // Phone.launch has resumed the activity, so the first listener is registered for the
        // orientation sensor; pausing must unregister every listener.
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), phone.sensor));
        phone.controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        phone.controller.stop();
        // After stop no context is current, so OpenGL went down with the activity.
        assertFalse(Phone.glUp());
        phone.controller.start().resume();
        phone.waitFor(Phone::glUp);
        assertFalse(uAndroid.isExitRequested());

        phone.controller.pause();
        // With registration forced to fail, resume cannot get the sensor and is expected to report
        // that in a dialog.
        sensors.setForceListenersToFail(true);
        phone.controller.resume();
        phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("ERROR: uAndroidActivity.onResume: Orientation sensor not available",
                     shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        phone.end();
        assertTrue(uAndroid.isExitRequested());
    }

    @Test
    public void backEndsTheGameStopsOpenGlAndFinishesTheActivity()
    {
        Phone phone = Phone.launch();
        phone.end();
        // end waited for the game thread's termination log, so stopGl must have run by then and no
        // context may be current.
        assertFalse(Phone.glUp());
        assertTrue(Phone.logged("uAndroid.java: stopGl"));
        assertTrue(phone.activity.isFinishing());
    }

    /** Records whether the C++ thread had ended when the process was killed. */
    @Implements(android.os.Process.class)
    public static class ShadowKilledProcess
    {
        /**
         * Stays false if killProcess is never called, which also fails the test.
         */
        static boolean gameEndedAtKill = false;

        @Implementation
        protected static void killProcess(int pid)
        {
            // Instead of killing the JVM, reads the log at the moment of the kill: true only if
            // the game's thread had already logged its end.
            gameEndedAtKill = Phone.logged("C++ thread terminating");
        }
    }

    @Test
    @Config(shadows = ShadowKilledProcess.class)
    public void destroyWhileTheGameWaitsForOpenGlEndsTheGameBeforeTheProcess()
    {
        Phone phone = Phone.launch();
        // close, unlike end, sends no BACK, so destroying the activity alone has to end the game
        // before killProcess is called.
        phone.close();
        assertTrue(ShadowKilledProcess.gameEndedAtKill);
    }
}
