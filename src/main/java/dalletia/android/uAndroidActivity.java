/*
 * Forwards each lifecycle step of the app's single activity to the static uAndroid bridge, which
 * shares state with the C++ thread. onCreate registers the instance with activityCreatePart1,
 * builds the view and orientation sensor listener, and then calls activityCreatePart2, which
 * starts the C++ thread. The remaining callbacks pass start, resume, pause, stop and destroy to
 * uAndroid, and the orientation listener is registered only while the activity is resumed. Any
 * throwable in a callback goes to uAndroid.fatalError, which shows one dialog that finishes the
 * activity.
 */
package dalletia.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Main Application Activity.
 */
public class uAndroidActivity extends Activity
{
    private static final String TAG = "dalletia";

    private SensorManager sensorManager = null;
    private uAndroidSensorListener sensorListener = null;
    private uAndroidView view = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // uAndroid.activityCreatePart1 refuses a second activity while one exists.
        try
        {
            Log.i(TAG, "uAndroidActivity: onCreate");
            super.onCreate(savedInstanceState);
    
            // A false result means another activity is already registered; no view or C++ thread
            // is then created here, and the later uAndroid calls ignore this instance because they
            // compare it with the current activity.
            if (uAndroid.activityCreatePart1(this))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
                // fatalError only queues a dialog and returns, so onCreate goes on.
                if (sensorManager == null)
                    uAndroid.fatalError("uAndroidActivity.onCreate: no sensor manager");
                view = new uAndroidView(this);
                sensorListener = new uAndroidSensorListener(this);
    
                setContentView(view);
                // The view must exist first: part 2 stores it for startGl, which attaches the
                // OpenGL surface to its holder.
                uAndroid.activityCreatePart2(this, view);
            }
        }
        catch(Throwable e)
        {
            try
            {
                uAndroid.fatalError("uAndroidActivity.onCreate", e);
            }
            catch (NoClassDefFoundError e2)
            {
                // No class so the error dialog fails, nevertheless:
                Log.e(TAG, Log.getStackTraceString(e));
                throw e2;
            }
        }
    }

    @Override
    protected void onStart()
    {
        try
        {
            Log.i(TAG, "uAndroidActivity: onStart");
            super.onStart();
            uAndroid.activityStart(this);

        }
        catch(Throwable e)
        {
            uAndroid.fatalError("uAndroidActivity.onStart", e);
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            Log.i(TAG, "uAndroidActivity: onResume");
            super.onResume();
            uAndroid.activityResume(this);
            
            if (!sensorManager.registerListener(sensorListener,
                                                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                                                SensorManager.SENSOR_DELAY_GAME))
            {
                uAndroid.fatalError("uAndroidActivity.onResume: Orientation sensor not available");
            }
        
        }
        catch(Throwable e)
        {
            uAndroid.fatalError("uAndroidActivity.onResume", e);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            Log.i(TAG, "uAndroidActivity: onPause");
            // Sensor events stop before uAndroid marks the state paused and turns sound off.
            sensorManager.unregisterListener(sensorListener);
            uAndroid.activityPause(this);
            super.onPause();
            
        }
        catch(Throwable e)
        {
            uAndroid.fatalError("uAndroidActivity.onPause", e);
        }
    }
        
    @Override
    protected void onStop()
    {
        try
        {
            Log.i(TAG, "uAndroidActivity: onStop");
            // Blocks this UI thread until the C++ thread has stopped OpenGL after seeing the
            // stopped flag.
            uAndroid.activityStop(this);
            super.onStop();
        }
        catch(Throwable e)
        {
            uAndroid.fatalError("uAndroidActivity.onStop", e);
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            Log.i(TAG, "uAndroidActivity: onDestroy");
            // For the registered activity this joins the C++ thread and then kills the process, so
            // the lines below only run for an unregistered instance.
            uAndroid.activityDestroy(this);
            
            sensorListener = null;
            view = null;
            sensorManager = null;
            super.onDestroy();
        }
        catch(Throwable e)
        {
            uAndroid.fatalError("uAndroidActivity.onDestroy", e);
        }
    }
}
