/*
 * Turns orientation-sensor tilt into joystick axes 0 and 1. For each TYPE_ORIENTATION event it
 * picks and signs the pitch and roll values by display rotation, so directions follow the screen.
 * It then scales them so 10 degrees of tilt is full deflection, clamps to ±100 and passes them to
 * uAndroid.setJoystickAxis.
 */
package dalletia.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Surface;

class uAndroidSensorListener implements SensorEventListener
{

  private static final String TAG = "dalletia";
  private uAndroidActivity    activity;

  private long   oldTime = 0;
  private float  oldX = 0.0f,
                 oldY = 0.0f;

  uAndroidSensorListener(uAndroidActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
    {
      int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      
      float x, y;
      
      // Orientation values are azimuth, pitch and roll in degrees. Only pitch (index 1) and roll
      // (index 2) are used, swapped and negated per rotation.
      switch (rotation)
      {
        case Surface.ROTATION_0:
        default:
          x = -event.values[2];
          y = -event.values[1];
          break;
        case Surface.ROTATION_90:
          x = -event.values[1];
          y = +event.values[2];
          break;
        case Surface.ROTATION_180:
          x = +event.values[2];
          y = +event.values[1];
          break;
        case Surface.ROTATION_270:
          x = +event.values[1];
          y = -event.values[2];
          break;
      }
      
      // Example: at ROTATION_0 a roll of -4 degrees gives x = 4, scaled to 40; any tilt of 10
      // degrees or more is clamped to ±100.
      x = x / 10.0f * 100.0f;
      y = y / 10.0f * 100.0f;
      
      if (x < -100.f) x = -100.f;
      if (x > +100.f) x = +100.f;

      if (y < -100.f) y = -100.f;
      if (y > +100.f) y = +100.f;
      
      uAndroid.setJoystickAxis(0, x);
      uAndroid.setJoystickAxis(1, y);
    }
  }
}
