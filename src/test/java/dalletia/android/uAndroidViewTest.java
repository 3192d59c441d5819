/*
 * Feeds touches and keys to the activity and checks what the game reads back. The mouse follows
 * the first finger, seven screen areas set joystick buttons 0 to 6, and a strip on the right sets
 * joystick axis 1. MENU and BACK become key codes, and up to four held keys are packed into one
 * int. The screen stays on until the screen saver timeout has passed after the last input.
 */
package dalletia.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class uAndroidViewTest
{
    /**
     * The pointer index sits in the action's upper bits; this marks pointer 1 for
     * ACTION_POINTER_DOWN and ACTION_POINTER_UP.
     */
    private static final int SECOND_POINTER = 1 << ACTION_POINTER_INDEX_SHIFT;

    /** Dispatches a touch of fingers 0, 1, ... at the given x, y pairs to the activity. */
    private static void touch(Phone phone, int action, float... xy)
    {
        // A trailing odd value is dropped; ids follow the order of the pairs, so the first pair is
        // finger 0.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0 and precisions 1; the source must be the touchscreen for the
        // event to count as a touch.
        phone.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, fingers, coords, 0, 0, 1, 1, 0, 0,
                                                             InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void touchesMoveTheMousePressTheSevenAreasAndTiltTheRightHandStrip()
    {
        Phone phone = Phone.launch();
        touch(phone, ACTION_DOWN, 60, 336);
        assertEquals(60, uAndroid.getMouseAxis(0));
        assertEquals(336, uAndroid.getMouseAxis(1));
        // (60, 336) lies in the area of joystick button 0, so one finger sets both mouse button 1
        // and joystick bit 0.
        assertEquals(1, uAndroid.getMouseButtons());
        assertEquals(1, uAndroid.getJoystickButtons());
        // A second finger on the strip at 680..800 x 288..480; the mouse stays with the first.
        touch(phone, ACTION_POINTER_DOWN | SECOND_POINTER, 60, 336, 740, 290);
        // On the strip, axis 1 is -100 at y 290, -50 at y 360 and 100 at y 479, while the mouse
        // keeps the first finger's x.
        assertEquals(-100f, uAndroid.getJoystickAxis(1), 0.01f);
        touch(phone, ACTION_MOVE, 60, 336, 740, 360);
        assertEquals(-50f, uAndroid.getJoystickAxis(1), 0.01f);
        touch(phone, ACTION_MOVE, 60, 336, 740, 479);
        assertEquals(100f, uAndroid.getJoystickAxis(1), 0.01f);
        assertEquals(60, uAndroid.getMouseAxis(0));
        touch(phone, ACTION_POINTER_UP | SECOND_POINTER, 60, 336, 740, 479);
        // Lifting the strip finger resets the axis to exactly 0, and the first finger still holds
        // button 0.
        assertEquals(0f, uAndroid.getJoystickAxis(1), 0f);
        assertEquals(1, uAndroid.getJoystickButtons());
        touch(phone, ACTION_UP, 60, 336);
        assertEquals(0, uAndroid.getMouseButtons());
        assertEquals(0, uAndroid.getJoystickButtons());

        // One point inside each of the seven areas; pressing area n alone must give only bit n, 1
        // << n.
        float[][] areaCentres = {{60, 336}, {60, 432}, {553, 407}, {700, 60}, {190, 432}, {100, 60}, {316, 426}};
        for (int button = 0; button < 7; button++)
        {
            touch(phone, ACTION_DOWN, areaCentres[button]);
            assertEquals(1 << button, uAndroid.getJoystickButtons());
            touch(phone, ACTION_UP, areaCentres[button]);
        }
        phone.end();
    }

    @Test
    public void menuAndBackGiveKeyCodesAndUpToFourKeysAreHeld()
    {
        Phone phone = Phone.launch();
        // MENU is consumed and reads as key 77, while an unhandled key such as A is not consumed.
        assertTrue(phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(77, uAndroid.getKeys());
        assertFalse(phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        phone.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        assertEquals(0, uAndroid.getKeys());

        for (int key = 1; key <= 5; key++)
            uAndroid.setKey(key, true);
        // After keys 1 to 5, only the four latest are held, 2 in the top byte down to 5 in the
        // lowest, so key 1 is dropped. Releasing 3 closes the gap: 2, 4 and 5 move into the low
        // three bytes.
        assertEquals(0x02030405, uAndroid.getKeys());
        uAndroid.setKey(3, false);
        assertEquals(0x00020405, uAndroid.getKeys());
        uAndroid.clearKeys();
        assertEquals(0, uAndroid.getKeys());

        phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // BACK reads as 27.
        assertEquals(27, uAndroid.getKeys());
        phone.end();
    }

    @Test
    public void screenStaysOnUntilTheTimeoutAfterTheLastInput() throws Exception
    {
        Phone phone = Phone.launch();
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        // A 5 s timeout, and the touch turns keep-screen-on on.
        uAndroid.setMinScreenSaverTimeout(5);
        touch(phone, ACTION_DOWN, 400, 200);
        phone.waitFor(phone.view::getKeepScreenOn);
        ui.idleFor(Duration.ofSeconds(4));
        // The screen saver thread posts an update each second.
        Thread.sleep(1500);
        ui.idle();
        // After 4 s of UI time and a screen saver tick, the screen is still on; 2 s more pass the
        // 5 s timeout, so it goes off.
        assertTrue(phone.view.getKeepScreenOn());
        ui.idleFor(Duration.ofSeconds(2));
        phone.waitFor(() -> !phone.view.getKeepScreenOn());

        touch(phone, ACTION_UP, 400, 200);
        // A new touch turns it on at once, and a timeout of 0 turns it off without waiting.
        assertTrue(phone.view.getKeepScreenOn());
        uAndroid.setMinScreenSaverTimeout(0);
        phone.waitFor(() -> !phone.view.getKeepScreenOn());
        phone.end();
    }
}
