/*
 * A full-screen surface view that passes surface lifecycle, window focus, key and touch input to
 * the static uAndroid bridge, and keeps the screen awake for a set time after input.
 * surfaceChanged scales a 320x240 base layout to the surface and builds nine touch areas from it.
 * onTouchEvent feeds each event to every area, then reports the mouse, seven joystick buttons and
 * one axis. Key-down and touch input stamp lastInputTime and call updateScreenSaver, which
 * switches keep-screen-on. A thread started in surfaceCreated and joined in surfaceDestroyed polls
 * once a second while the screen is held on and posts the same check to the UI thread.
 */
package dalletia.android;

import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class uAndroidView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "dalletia";

    /**
     * Needed only to post screen-saver checks from the background thread to the UI thread.
     */
    private uAndroidActivity activity = null;

    /**
     * The touch areas are null until surfaceChanged and are set back to null in surfaceDestroyed;
     * onTouchEvent skips any that are null.
     */
    private uAndroidTouchArea mouseArea = null;
    private uAndroidTouchArea joyB1Area = null;
    private uAndroidTouchArea joyB2Area = null;
    private uAndroidTouchArea joyB3Area = null;
    private uAndroidTouchArea joyB4Area = null;
    private uAndroidTouchArea joyB5Area = null;
    private uAndroidTouchArea joyB6Area = null;
    private uAndroidTouchArea joyB7Area = null;
    private uAndroidTouchArea joyYArea = null;

    /**
     * Zero or less means no hold at all; set only through setMinScreenSaverTimeout.
     */
    private long minScreenSaverTimeoutMS = 0;
    /**
     * In SystemClock.uptimeMillis units, so the subtraction in updateScreenSaver does not count
     * deep sleep.
     */
    private long lastInputTime = 0;
    /**
     * Guards keepScreenIsOn and screenSaverThreadToExit between the UI thread and the screen-saver
     * thread, and carries their wait and notify calls.
     */
    private Object screenSaverMonitor = new Object();
    private ScreenSaverThread screenSaverThread = null;
    private boolean screenSaverThreadToExit = false;
    /**
     * Mirrors the last value given to setKeepScreenOn, so the view is called only when the state
     * flips.
     */
    private boolean keepScreenIsOn = false;

    /**
     * The cap keeps timeoutS * 1000, which is computed in int arithmetic before widening, within
     * int range: 100000 s gives 100,000,000 ms. A negative timeout gives negative milliseconds,
     * which updateScreenSaver treats as off.
     */
    void setMinScreenSaverTimeout(int timeoutS) {
       if (timeoutS > 100000) {
           timeoutS = 100000;
       }
       long timeoutMS = timeoutS * 1000;

       // Only a real change logs and re-evaluates the hold at once, measured from the last
       // recorded input.
       if (minScreenSaverTimeoutMS != timeoutMS) {
           Log.i(TAG, "setMinScreenSaverTimeout: minScreenSaverTimeoutMS = " + timeoutMS);

           minScreenSaverTimeoutMS = timeoutMS;

           updateScreenSaver();
       }
    }

    uAndroidView(uAndroidActivity activity) {
        super(activity.getApplication());

        this.activity = activity;

        try {
            // Registering this view as the holder callback is what makes the surface methods below
            // run; being focusable lets key events reach onKeyDown.
            getHolder().addCallback(this);
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);

            setFocusable(true);
            setFocusableInTouchMode(true);
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.uAndroidView", e);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            uAndroid.viewSurfaceCreated();

            // The flag must be cleared before the new thread starts, or a thread started after an
            // earlier destroy would exit on its first check.
            screenSaverThreadToExit = false;

            screenSaverThread = new ScreenSaverThread();
            screenSaverThread.start();
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.surfaceCreated", e);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // scale of the 320x240 base layout to the surface
        float scHoriz = width / 320.0f;
        float scVert = height / 240.0f;
        float scDisplay = 0.0f;
        float offsetX = 0.0f;
        // The smaller scale is used so the whole base layout fits. When height is the limit, the
        // layout is centred horizontally, but the offset is capped at 10 base units. For example,
        // 800x480 gives scales 2.5 and 2.0, so scDisplay is 2 and offsetX is (800 - 640) / 2 = 80,
        // capped to 20.
        if (scHoriz <= scVert) {
            scDisplay = scHoriz;
        } else {
            scDisplay = scVert;
            offsetX = (width - 320.0f * scDisplay) / 2.0f;
            float offsetXMax = 10.0f * scDisplay;
            if (offsetX > offsetXMax) {
                offsetX = offsetXMax;
            }
        }

        // The key rectangle sits in a 94-unit band anchored to the bottom edge. For 800x480
        // (scDisplay 2, offsetX 20) it is x 280, y 480 - 188 + 108 = 400, size 72x52.
        float kmX = offsetX + 130.0f * scDisplay;
        float kmY = (height - 94.0f * scDisplay) + 54.0f * scDisplay;
        float kmW = 36.0f * scDisplay;
        float kmH = 26.0f * scDisplay;

        // For the same 800x480 surface, the map rectangle is x 20 + 462 = 482, y 292 + 46 = 338,
        // size 142x138.
        float mapX = offsetX + 231.0f * scDisplay;
        float mapY = (height - 94.0f * scDisplay) + 23.0f * scDisplay;
        float mapW = 71.0f * scDisplay;
        float mapH = 69.0f * scDisplay;

        float stripWidth = height * 0.25f;

        // Pulls the map left so it stays clear of the right strip. At 800x480 the limit is 800 -
        // 120 - 142 = 538, so 482 is kept.
        if (mapX > width - stripWidth - mapW) {
            mapX = width - stripWidth - mapW;
        }

        try {
            // The mouse area spans the whole surface, so every touch also moves the mouse. B1 and
            // B2 stack in the lower 40% of the left strip, and Y fills the same band on the right.
            // B6 and B4 take the top-left and top-right quarters. B5 fills the bottom fifth from
            // the left strip to just before the key rectangle: at 800x480 that is 280 - 120 - 14.4
            // = 145.6 wide.
            mouseArea = new uAndroidTouchArea(0.0f, 0.0f, width, height);
            joyB1Area = new uAndroidTouchArea(0.0f, height * 0.6f, stripWidth, height * 0.2f);
            joyB2Area = new uAndroidTouchArea(0.0f, height * 0.8f, stripWidth, height * 0.2f);
            joyB3Area = new uAndroidTouchArea(mapX, mapY, mapW, mapH);
            joyB4Area = new uAndroidTouchArea(width * 0.75f, 0.0f, width * 0.25f, height * 0.25f);
            joyB5Area = new uAndroidTouchArea(stripWidth, height * 0.8f, kmX - stripWidth - 0.2f * kmW, height * 0.2f);
            joyB6Area = new uAndroidTouchArea(0.0f, 0.0f, width * 0.25f, height * 0.25f);
            joyB7Area = new uAndroidTouchArea(kmX, kmY, kmW, kmH);
            joyYArea = new uAndroidTouchArea(width - stripWidth, height * 0.6f, stripWidth, height * 0.4f);

            // Called after the areas exist, so the bridge sees the new size with input already
            // mapped to it.
            uAndroid.viewSurfaceChanged(width, height);
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.surfaceChanged", e);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (screenSaverThread != null) {
                // Setting the flag and notifying under the monitor wakes the thread even if it is
                // in an untimed wait.
                synchronized (screenSaverMonitor) {
                    screenSaverThreadToExit = true;
                    screenSaverMonitor.notifyAll();
                }

                boolean retry = true;
                // The join is retried after each interrupt, so the method returns only once the
                // thread can no longer post updates.
                while (retry) {
                    try {
                        screenSaverThread.join();
                        retry = false;
                    } catch (InterruptedException e) {
                        // do nothing, retry
                    }
                }

                screenSaverThread = null;
            }

            // With the thread gone nothing else would release the hold, so it is dropped here.
            if (keepScreenIsOn) {
                keepScreenIsOn = false;
                setKeepScreenOn(keepScreenIsOn);
            }

            // Clearing the areas makes touches between now and the next surfaceChanged report
            // nothing.
            mouseArea = null;
            joyB1Area = null;
            joyB2Area = null;
            joyB3Area = null;
            joyB4Area = null;
            joyB5Area = null;
            joyB6Area = null;
            joyB7Area = null;
            joyYArea = null;

            uAndroid.viewSurfaceDestroyed();
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.surfaceChanged", e);
        }
    }

    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();

            uAndroid.viewDetachedFromWindow();
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.onDetachedFromWindow", e);
        }
    }


    public void onWindowFocusChanged(boolean hasWindowFocus) {
        try {
            super.onWindowFocusChanged(hasWindowFocus);

            uAndroid.viewFocusChanged(hasWindowFocus);
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.onWindowFocusChanged", e);
        }
    }

    /**
     * Only key-down counts as activity for the screen saver. A mapped key is sent as pressed and
     * consumed; any other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        try {
            Log.i(TAG, "onKeyDown: " + event);

            touchScreenSaver();

            int key = convertKey(event.getKeyCode());
            if (key != 0) {
                uAndroid.setKey(key, true);
                result = true;
            }

            if (!result) {
                result = super.onKeyDown(keyCode, event);
            }
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.onKeyDown", e);
        }

        return result;
    }

    /**
     * Repeats the press for mapped keys but, unlike onKeyDown, does not refresh the screen-saver
     * timer.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result = false;

        try {
            Log.i(TAG, "onKeyLongPress: " + event);

            int key = convertKey(event.getKeyCode());
            if (key != 0) {
                uAndroid.setKey(key, true);
                result = true;
            }

            if (!result) {
                result = super.onKeyLongPress(keyCode, event);
            }
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.onKeyLongPress", e);
        }

        return result;
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean result = false;

        try {
            Log.i(TAG, "onKeyMultiple: " + event);

            int key = convertKey(event.getKeyCode());
            if (key != 0) {
                uAndroid.setKey(key, true);
                result = true;
            }

            if (!result) {
                result = super.onKeyMultiple(keyCode, repeatCount, event);
            }
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.onKeyMultiple", e);
        }

        return result;
    }

    /**
     * Releases mapped keys; the press sent by long-press or multiple events is cleared here as
     * well.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        try {
            Log.i(TAG, "onKeyUp: " + event);

            int key = convertKey(event.getKeyCode());
            if (key != 0) {
                uAndroid.setKey(key, false);
                result = true;
            }

            if (!result) {
                result = super.onKeyUp(keyCode, event);
            }
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.onKeyUp", e);
        }

        return result;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        boolean result = false;

        try {
            result = super.onTrackballEvent(event);
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.onTrackballEvent", e);
        }

        return result;
    }

    /**
     * Returns true even after an error, so the view keeps receiving the rest of each gesture.
     * Buttons are reported with indexes 0 to 6, in the order B1 to B7.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            touchScreenSaver();

            if (mouseArea != null) {
                mouseArea.onTouchEvent(event);
                uAndroid.setMouse(mouseArea.getAbsX(), mouseArea.getAbsY(), mouseArea.isPressed() ? 1 : 0);
            }
            if (joyB1Area != null) {
                joyB1Area.onTouchEvent(event);
                uAndroid.setJoystickButton(0, joyB1Area.isPressed());
            }

            if (joyB2Area != null) {
                joyB2Area.onTouchEvent(event);
                uAndroid.setJoystickButton(1, joyB2Area.isPressed());
            }

            if (joyB3Area != null) {
                joyB3Area.onTouchEvent(event);
                uAndroid.setJoystickButton(2, joyB3Area.isPressed());
            }

            if (joyB4Area != null) {
                joyB4Area.onTouchEvent(event);
                uAndroid.setJoystickButton(3, joyB4Area.isPressed());
            }

            if (joyB5Area != null) {
                joyB5Area.onTouchEvent(event);
                uAndroid.setJoystickButton(4, joyB5Area.isPressed());
            }

            if (joyB6Area != null) {
                joyB6Area.onTouchEvent(event);
                uAndroid.setJoystickButton(5, joyB6Area.isPressed());
            }

            if (joyB7Area != null) {
                joyB7Area.onTouchEvent(event);
                uAndroid.setJoystickButton(6, joyB7Area.isPressed());
            }

            if (joyYArea != null) {
                joyYArea.onTouchEvent(event);
                if (joyYArea.isPressed()) {
                    // The value is scaled by 200, clamped to -100..100 and sent on axis 1.
                    float y = joyYArea.getUnifiedSignedY() * 200.0f;
                    // For example, a signed value of 0.3 gives 60, and 0.7 gives 140, which is
                    // clamped to 100.
                    if (y < -100.0f) {
                        y = -100.0f;
                    }
                    if (y > 100) {
                        y = 100.0f;
                    }
                    uAndroid.setJoystickAxis(1, y);
                } else {
                    // Releasing the strip sends the centred value 0.
                    uAndroid.setJoystickAxis(1, 0.0f);
                }
            }
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.onTouchEvent", e);
        }

        return true;
    }

    private void touchScreenSaver() {
        lastInputTime = SystemClock.uptimeMillis();
        updateScreenSaver();
    }

    /**
     * Runs the check on the UI thread, where the other callers already call setKeepScreenOn.
     */
    private Runnable screenSaverUpdateRunnable = new Runnable() {
        public void run() {
            updateScreenSaver();
        }
    };

    /**
     * Example: with a 60000 ms timeout and the last input 45000 ms ago, 15000 remains, so the hold
     * is on; once 60000 ms have passed the result is 0 or less and the hold is released. Turning
     * the hold on notifies the thread so it leaves its untimed wait for one-second polling.
     * Turning it off does not notify; the thread finishes its current wait, posts once more and
     * then waits untimed.
     */
    private void updateScreenSaver() {
        long nextTimeoutMS = 0;

        if (minScreenSaverTimeoutMS <= 0) {
            nextTimeoutMS = 0;
        } else {
            long deltaMS = SystemClock.uptimeMillis() - lastInputTime;
            nextTimeoutMS = minScreenSaverTimeoutMS - deltaMS;
        }

        synchronized (screenSaverMonitor) {
            if (nextTimeoutMS > 0) {
                if (!keepScreenIsOn) {
                    keepScreenIsOn = true;
                    setKeepScreenOn(keepScreenIsOn);
                    screenSaverMonitor.notifyAll();
                }
            } else {
                if (keepScreenIsOn) {
                    keepScreenIsOn = false;
                    setKeepScreenOn(keepScreenIsOn);
                }
            }
        }
    }

    private class ScreenSaverThread extends Thread {
        public ScreenSaverThread() {
            super("ScreenSaverThread");
        }

        public void run() {
            screenSaverThreadRun();
        }
    }

    /**
     * The exit flag is checked both before and after each wait, so a destroy is seen without
     * posting again. Posting happens outside the monitor, so the UI thread's own synchronized
     * update cannot block on this thread.
     */
    private void screenSaverThreadRun() {
        try {
            while (true) {
                synchronized (screenSaverMonitor) {
                    if (screenSaverThreadToExit) {
                        break;
                    }

                    try {
                        if (keepScreenIsOn) {
                            screenSaverMonitor.wait(1000);
                        } else {
                            screenSaverMonitor.wait();
                        }
                    } catch (InterruptedException e) { /* do nothing */ }

                    if (screenSaverThreadToExit) {
                        break;
                    }
                }

                activity.runOnUiThread(screenSaverUpdateRunnable);
            }
        } catch (Throwable e) {
            uAndroid.fatalError("uAndroidView.screenSaverThreadRun", e);
        }
    }

    /**
     * Only the menu and back keys map to non-zero codes; 0 tells the callers the key is not
     * handled.
     */
    private static int convertKey(int keyCode) {
        int key = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                key = 77;
                break;
            case KeyEvent.KEYCODE_BACK:
                key = 27;
                break;
        }

        return key;
    }
}
