/*
 * Sends orientation events to the game's listener and checks that joystick axes 0 and 1 follow the
 * display's rotation.
 */
package dalletia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class uAndroidSensorListenerTest
{
    /**
     * Sets the display rotation, sends one event with the given sensor values and expects axis 0
     * to be x and axis 1 to be y, within 0.01.
     */
    private static void tilt(Phone phone, int rotation, float x, float y, float... orientation)
    {
        ShadowDisplay display = shadowOf(phone.activity.getWindowManager().getDefaultDisplay());
        display.setRotation(rotation);
        shadowOf(phone.sensorManager()).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(phone.sensor, orientation).build());
        assertEquals(x, uAndroid.getJoystickAxis(0), 0.01f);
        assertEquals(y, uAndroid.getJoystickAxis(1), 0.01f);
    }

    @Test
    public void tiltGivesJoystickAxesZeroAndOneForTheDisplaysRotation()
    {
        Phone phone = Phone.launch();
        // With values 0, 3, -4, rotation 0 gives x 40 and y -30, that is -10 times the third and
        // the second value. Each quarter turn rotates the pair: 90 gives (-30, -40), 180 gives
        // (-40, 30) and 270 gives (30, 40).
        tilt(phone, Surface.ROTATION_0, 40f, -30f, 0, 3, -4);
        tilt(phone, Surface.ROTATION_90, -30f, -40f, 0, 3, -4);
        tilt(phone, Surface.ROTATION_180, -40f, 30f, 0, 3, -4);
        tilt(phone, Surface.ROTATION_270, 30f, 40f, 0, 3, -4);
        // -20 and 20 would give 200 and -200, yet the axis is expected at 100 and -100, its limit.
        tilt(phone, Surface.ROTATION_0, 100f, 0f, 0, 0, -20);
        tilt(phone, Surface.ROTATION_0, -100f, 0f, 0, 0, 20);
        phone.end();
    }
}
