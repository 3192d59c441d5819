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
    private static float tilt(Phone phone, int rotation, float... orientation)
    {
        ShadowDisplay display = shadowOf(phone.activity.getWindowManager().getDefaultDisplay());
        display.setRotation(rotation);
        shadowOf(phone.sensorManager()).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(phone.sensor, orientation).build());
        return uAndroid.getJoystickAxis(0);
    }

    @Test
    public void tiltGivesJoystickAxisZeroForTheDisplaysRotation()
    {
        Phone phone = Phone.launch();
        assertEquals(40f, tilt(phone, Surface.ROTATION_0, 0, 3, -4), 0.01f);
        assertEquals(-30f, tilt(phone, Surface.ROTATION_90, 0, 3, -4), 0.01f);
        assertEquals(-40f, tilt(phone, Surface.ROTATION_180, 0, 3, -4), 0.01f);
        assertEquals(30f, tilt(phone, Surface.ROTATION_270, 0, 3, -4), 0.01f);
        assertEquals(100f, tilt(phone, Surface.ROTATION_0, 0, 0, -20), 0f);
        assertEquals(-100f, tilt(phone, Surface.ROTATION_0, 0, 0, 20), 0f);
        phone.end();
    }
}
