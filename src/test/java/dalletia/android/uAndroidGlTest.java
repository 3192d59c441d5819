/*
 * Checks how the game brings OpenGL up on EGLImpl. After a surface arrives, the game flags the
 * screen invalid and logs that it is waiting, and only window focus lets it make a context current
 * with a 16-bit colour configuration. Losing focus or the surface must take OpenGL down, and
 * getting either back must restore it.
 */
package dalletia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class uAndroidGlTest
{
    @Test
    public void startGlWaitsForFocusThenPicksTheSmallestConfigWithSixteenColourBits() throws Exception
    {
        Phone phone = Phone.start();
        phone.surface();
        // The flag is read once: the first call reports it and clears it, so the second call gives
        // false.
        assertTrue(uAndroid.isScreenInvalid());
        assertFalse(uAndroid.isScreenInvalid());
        phone.waitFor(() -> Phone.logged("startGl: waiting"));
        Thread.sleep(200);
        assertFalse(Phone.glUp());
        phone.controller.windowFocusChanged(true);
        phone.waitFor(Phone::glUp);
        // Of the stand-in's 4/4/4/4/0/0, 8/8/8/8/24/8, 8/8/8/0/0/0 and 5/6/5/0/0/0 for ES 2, in that order.
        assertTrue(Phone.logged("Using EGL frame buffer configuration: 5/6/5/0/0/0"));
        uAndroid.swapGlBuffers();
        phone.end();
    }

    @Test
    public void lostFocusOrSurfaceRestartsOpenGl()
    {
        Phone phone = Phone.launch();
        phone.controller.windowFocusChanged(false);
        phone.waitFor(() -> !Phone.glUp());
        phone.controller.windowFocusChanged(true);
        phone.waitFor(Phone::glUp);
        phone.surfaceDestroyed();
        assertFalse(Phone.glUp());
        phone.surface();
        phone.waitFor(Phone::glUp);
        phone.end();
    }
}
