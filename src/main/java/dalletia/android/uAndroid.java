package dalletia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Functions called from C++.
 * All functions are static and all names begin with the string "uAndroid". 
 */
public class uAndroid
{
    /** C++ entry point */
    native public static void main();
    
    /** For transferring audio data to Java for playback */
    native public static boolean fillSoundBuffer(short[] buf, int userData);

    /**
     * Separate thread running the C++ main function.
     * When main returns, OpenGL is stopped and the activity is asked to exit.
     */
    private static class CppThread extends Thread
    {
        public CppThread()
        {
            super("CppThread");
        }

        /**
         * Each step has its own try block, so a failure in main still stops OpenGL and finishes
         * the activity. Only the first of these failures is shown, because fatalError ignores
         * later calls.
         */
        @Override
        public void run()
        {
            Log.i(TAG, "uAndroid.java: C++ thread starting.");
            try
            {
                main();
            }
            catch (Throwable e)
            {
                uAndroid.fatalError("uAndroid.run: main", e);
            }
            
            try
            {
                uAndroid.stopGl();
            }
            catch (Throwable e)
            {
                uAndroid.fatalError("uAndroid.run: stopGl", e);
            }
            
            try
            {
                uAndroid.requestExit();
            }
            catch (Throwable e)
            {
                uAndroid.fatalError("uAndroid.run: requestExit", e);
            }
            Log.i(TAG, "uAndroid.java: C++ thread terminating.");
        }
    }
    
    private static final String TAG = "dalletia";
    /**
     * Guards every field below. All waiting is done on it through waitMonitor, and every state
     * change calls notifyAll so that waiters recheck their conditions.
     */
    private static Object monitor = new Object();
    private static uAndroidActivity activity;
    /**
     * The lifecycle flags start as true, so startGl waits until onCreate, onStart and onResume
     * have run.
     */
    private static boolean activityDestroyed = true;
    private static boolean activityStopped = true;
    private static boolean activityPaused = true;
    private static int errorDialogCount = 0;
    private static int fatalErrorCount = 0;
    /**
     * Stays false until the first surface size arrives. The 320x240 defaults are returned only if
     * the activity is destroyed before that.
     */
    private static boolean screenSizeValid = false;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static boolean glActive = false;
    private static uAndroidView view;
    private static boolean surfaceExists = false;
    private static boolean viewHasFocus = false;
    private static boolean screenInvalid = false;
    private static String saveDirectory;
    private static String language;
    private static CppThread cppThread = null;
    /**
     * Holds up to four key codes, one per byte, with the newest in the lowest byte. An empty slot
     * reads as 0.
     */
    private static int keys = 0;
    private static int mouseX = 0;
    private static int mouseY = 0;
    private static int mouseButtons = 0;
    /**
     * Indexed by axis number, so only axes 0 to 31 are valid.
     */
    private static float[] joystickAxes = new float[32];
    private static int joystickButtons = 0;
    private static AssetManager assetManager = null;
    /**
     * Maps handles from openAssetFile to open streams. It is null until activityCreatePart2 runs.
     */
    private static HashMap<Integer, InputStream> openedAssets = null;
    private static uAndroidSound sound = new uAndroidSound();

    static
    {
        // Loads libodysscarandroidcpp.so when the class is first used, before any native method
        // such as main can be called.
        System.loadLibrary("odysscarandroidcpp");
    }

    /**
     * Ask the activity to exit.
     */
    private static void requestExit()
    {
        synchronized (monitor)
        {
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        synchronized (monitor)
                        {
                            // The activity is checked again here, because it may be cleared
                            // between posting this runnable and running it.
                            if (activity != null)
                                activity.finish();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Wait for the monitor and ignore InterruptedException.
     */
    private static void waitMonitor()
    {
        // The caller must hold the monitor. Interrupts are swallowed, and wait may also return
        // spuriously, so callers recheck their condition in a loop.
        while (true)
        {
            try
            {
                monitor.wait();
                break;
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    /**
     * Create an error dialog on the UI thread, optionally close the
     * activity when the user has confirmed the dialog.
     * @param text text for the dialog
     * @param finishActivity activity shall be finished when the dialog is confirmed
     */
    private static void createErrorDialog(String text, boolean finishActivity)
    {
        synchronized(monitor)
        {
            if (activity != null)
            {
                // Counted before posting, so that showErrorDialog, which holds the monitor,
                // already sees a pending dialog. Each posted runnable decrements the count exactly
                // once, either on the null path below or on OK.
                ++errorDialogCount;
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (activity == null)
                        {
                            synchronized (monitor)
                            {
                                --errorDialogCount;
                                monitor.notifyAll();
                            }
                        }
                        else // activity != null
                        {
                            AlertDialog dlg = new AlertDialog.Builder(activity).create();
                            // Not cancelable, so the OK button is the only way to close the dialog
                            // and the count always gets decremented.
                            dlg.setCancelable(false);
                            dlg.setMessage("ERROR: " + text);
                            dlg.setButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    synchronized(monitor)
                                    {
                                        --errorDialogCount;
                                        monitor.notifyAll();
                                    }
                                    dialog.dismiss();
                                    if (finishActivity && (activity != null))
                                        activity.finish();
                                }
                            });
                            dlg.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Show a fatal error message on the UI thread and close the application.
     * Send no further fatal error dialogs.
     * @param text fatal error description
     */
    static void fatalError(String text)
    {
        fatalError(text, null);
    }
    
    /**
     * Show a fatal error message on the UI thread and close the application.
     * Send no further fatal error dialogs.
     * @param text fatal error description
     * @param exception exception to show in the log, may be null
     */
    static void fatalError(String text, Throwable exception)
    {
        synchronized(monitor)
        {
            // Only the first fatal error is shown. activityCreatePart1 resets the count for a new
            // activity.
            if (fatalErrorCount > 0)
                return;

            ++fatalErrorCount;
        }
        
        if (exception != null)
        {
            logException(text, exception);
            text += ": " + exception.toString();
        }
        else
            Log.e(TAG, text);
        createErrorDialog(text, true);
    }

    /**
     * Register a new activity instance if no other activity exists.
     * The activity shall call it the first.
     * @param newActivity the new activity to create
     * @return true if the activity was registered
     */
    static boolean activityCreatePart1(uAndroidActivity newActivity)
    {
        synchronized(monitor)
        {
            if (activity != null)
            {
                // The new instance is refused. activityCreatePart2 and the lifecycle methods then
                // ignore it, because it is not the current activity.
                fatalError("Multiple activities not allowed.");
                return false;
            }
            else // activity == null
            {
                fatalErrorCount = 0;
                activity = newActivity;
                activityDestroyed = false;
            }
        }
        return true;
    }

    /**
     * Second part of the activity creation procedure, starts the C++ thread.
     * @param newActivity the activity to create
     * @param newView the view created by the activity to use
     */
    static void activityCreatePart2(uAndroidActivity newActivity, uAndroidView newView)
    {
        // Only the activity accepted by activityCreatePart1 starts the C++ thread.
        if (activity == newActivity)
        {
            synchronized (monitor)
            {
                view = newView;

                saveDirectory = activity.getApplication().getDir("save", Context.MODE_PRIVATE).getAbsolutePath();
                language = Locale.getDefault().getLanguage();
                
                assetManager = activity.getAssets();
                openedAssets = new HashMap<Integer, InputStream>();
                
                // Started last, after every field the C++ thread reads has been set. Thread.start
                // makes these writes visible to the new thread.
                cppThread = new CppThread();
                cppThread.start();
            }
        }
    }

    /**
     * Change activity state from stopped to started if the given instance is current.
     * @param a activity that is started, check if equal to current Activity
     */
    static void activityStart(uAndroidActivity a)
    {
        if (activity == a)
        {
            synchronized(monitor)
            {
                activityStopped = false;
                monitor.notifyAll();
            }
        }
    }

    /**
     * Change activity state from paused to resumed if the given instance is current.
     * @param a activity that is resumed, check if equal to current Activity
     */
    static void activityResume(uAndroidActivity a)
    {
        if (activity == a)
        {
            synchronized(monitor)
            {
                activityPaused = false;
                monitor.notifyAll();
            }
            sound.setActive(true);
        }
    }

    /**
     * Change activity state from resumed to paused if the given instance is current.
     * @param a activity that is paused, check if equal to current Activity
     */
    static void activityPause(uAndroidActivity a)
    {
        if (activity == a)
        {
            sound.setActive(false);
            synchronized(monitor)
            {
                activityPaused = true;
                monitor.notifyAll();
            }
        }
    }

    /**
     * Activity has stopped: mark the state and wait until OpenGL is stopped.
     */
    static void activityStop(uAndroidActivity a)
    {
        if (activity == a)
        {
            synchronized(monitor)
            {
                // Blocks the UI thread until the C++ thread sees the stop in checkGl and calls
                // stopGl. waitMonitor releases the monitor so that stopGl can enter.
                activityStopped = true;
                monitor.notifyAll();
            
                while (glActive)
                    waitMonitor();
            }
        }
    }

    /**
     * Change activity state to destroyed if the given instance is current.
     * @param a activity that requests destroy procedure, check if equal to current Activity
     */
    static void activityDestroy(uAndroidActivity a)
    {
        if (activity == a)
        {
            synchronized(monitor)
            {
                // All three flags are set so that isExitRequested reports the exit and the waits
                // in getScreenWidth, getScreenHeight and startGl end.
                activityDestroyed = true;
                activityPaused = true;
                activityStopped = true;
                monitor.notifyAll();
            }

            while (true)
            {
                try
                {
                    cppThread.join();
                    break;
                }
                catch (InterruptedException e)
                {
                }
            }
            cppThread = null;
            screenSizeValid = false;
            openedAssets = null;
            assetManager = null;
            view = null;
            activity = null;

            // Kill the whole process once the C++ thread has seen the exit and returned
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // uAndroidView callbacks
    // These functions are called from the GUI thread.

    /**
     * Surface created, nothing to do until its size is known.
     */
    static void viewSurfaceCreated()
    {
    }

    /**
     * Surface created, wake up C++ thread if waiting for the size.
     * @param width screen width after changing surface
     * @param height screen height after changing surface
     */
    static void viewSurfaceChanged(int width, int height)
    {
        Log.i(TAG, "uAndroid.java: viewSurfaceChanged: " +
              width + "x" + height);
        synchronized (monitor)
        {
            // Marks the size as valid and the screen for redraw. notifyAll wakes the C++ thread if
            // it is waiting in getScreenWidth, getScreenHeight or startGl.
            screenWidth = width;
            screenHeight = height;
            surfaceExists = true;
            screenSizeValid = true;
            screenInvalid = true;
            monitor.notifyAll();
        }
    }

    /**
     * Surface destroyed.
     */
    static void viewSurfaceDestroyed()
    {
        Log.i(TAG, "uAndroid.java: viewSurfaceDestroyed");
        synchronized (monitor)
        {
            // Blocks until the C++ thread, seeing surfaceExists false in checkGl, has called
            // stopGl and released the surface.
            surfaceExists = false;
            monitor.notifyAll();
            while (glActive)
                waitMonitor();
        }
    }
    
    /**
     * View detached from its window.
     */
    static void viewDetachedFromWindow()
    {
        Log.i(TAG, "uAndroid.java: viewDetachedFromWindow");
        synchronized (monitor)
        {
            // Waits for stopGl in the same way as viewSurfaceDestroyed.
            surfaceExists = false;
            monitor.notifyAll();
            while (glActive)
                waitMonitor();
        }
    }

    /**
     * Application is getting or losing focus.
     * @param hasWindowFocus is view in focus
     */
    static void viewFocusChanged(boolean hasWindowFocus)
    {
        Log.i(TAG, "uAndroid.java: viewFocusChanged: " + hasWindowFocus);
        synchronized (monitor)
        {
            viewHasFocus = hasWindowFocus;
            monitor.notifyAll();
        }
    }

    /**
     * Set status of a key. Up to 4 pressed keys are stored.
     * @param key keycode
     * @param pressed key up (false) or down (true)
     */
    static void setKey(int key, boolean pressed)
    {
        synchronized(monitor)
        {
            if(pressed)
            {
                // Only the low 8 bits are stored, so codes that differ only above bit 7 share one
                // value. Empty slots read as 0, so a code of 0 counts as already held.
                key &= 0xFF;
                int slot = 3;
                while ((slot >= 0) && (((keys >> (slot * 8)) & 0xFF) != key))
                    --slot;
                // Shifting in the new code drops the oldest of four held keys. Example: adding
                // 0x0E to 0x0A0B0C0D gives 0x0B0C0D0E.
                if (slot < 0)
                    keys = (keys << 8) | key;
            }
            else
            {
                key &= 0xFF;
                for (int slot = 3; slot >= 0; --slot)
                {
                    if (((keys >> (slot * 8)) & 0xFF) == key)
                    {
                        // Removes this slot's byte and moves the bytes above it down one slot,
                        // leaving 0 at the top. Example: releasing 0x0B from 0x0A0B0C0D (slot = 2)
                        // keeps 0x0C0D, moves 0x0A down one byte, and gives 0x000A0C0D.
                        keys = (keys & (0xFFFFFF >> ((3 - slot) * 8))) | ((keys >> 8) & 0xFFFFFF & (0xFFFFFF << (slot * 8)));
                    }
                }
            }
        }
    }
    
    /**
     * Set mouse status.
     * @param x mouse X position
     * @param y mouse Y position
     * @param buttons pressed mouse buttons
     */
    static void setMouse(int x, int y, int buttons)
    {
        synchronized(monitor)
        {
            mouseX = x;
            mouseY = y;
            mouseButtons = buttons;
        }
    }

    /**
     * Set one joystick axis position.
     * @param axis axis number between 0 and 31
     * @param value axis value
     */
    static void setJoystickAxis(int axis, float value)
    {
        synchronized(monitor)
        {
            // An axis outside 0 to 31 throws ArrayIndexOutOfBoundsException.
            joystickAxes[axis] = value;
        }
    }

    /**
     * Set one joystick button status.
     * @param button button number between 0 and 31
     * @param pressed button pressed or not
     */
    static void setJoystickButton(int button, boolean pressed)
    {
        synchronized(monitor)
        {
            // Java uses only the low 5 bits of an int shift count, so button 32 would alias button
            // 0.
            if (pressed)
                joystickButtons |= 1 << button;
            else
                joystickButtons &= ~(1 << button);
        }
    }

    // Methods called from C++ thread

    /**
     * Get writeable directory.
     * @return absolute path of the application's save directory
     */
    public static String getSaveDirectory()
    {
        synchronized(monitor)
        {
            return saveDirectory;
        }
    }

    /**
     * Get current language.
     * @return language of the default locale.
     */
    public static String getLanguage()
    {
        synchronized(monitor)
        {
            return language;
        }
    }

    /** 
     * Get screen width, wait for screen size change if applicable. 
     * @return screen width after previous change
     */
    public static int getScreenWidth()
    {
        synchronized(monitor)
        {
            // Waits for a surface size. After a destroy it returns the last or default size
            // instead of blocking.
            while (!screenSizeValid && !activityDestroyed)
                waitMonitor();
            return screenWidth;
        }
    }

    /** 
     * Get screen height, wait for screen size change if applicable. 
     * @return screen height after previous change
     */
    public static int getScreenHeight()
    {
        synchronized(monitor)
        {
            while (!screenSizeValid && !activityDestroyed)
                waitMonitor();
            return screenHeight;
        }
    }

    /** 
     * Get the pixel-proportion.
     * @return pixel-proportion, always 1
     */
    public static float getPixelProportion()
    {
        return 1.000f;
    }

    /** 
     * Create an OpenGL context, link with the view and make it current for C++ thread. 
     * Does nothing if the call is done while OpenGL is already running.
     * @throws Exception on any error
     */
    public static void startGl()
        throws Exception
    {
        Log.i(TAG, "uAndroid.java: startGl");
        if (!glActive)
        {
            synchronized(monitor)
            {
                // wait until the activity is running and the surface is usable
                Log.i(TAG, "uAndroid.java: startGl: waiting...");
                // Leaves the loop only when every condition holds or the activity is destroyed.
                // Then it returns without OpenGL, so that the C++ thread sees the exit request.
                while ((activity != null)
                       && !activityDestroyed
                       && (activityStopped
                           || activityPaused
                           || !surfaceExists
                           || !viewHasFocus
                           || !screenSizeValid))
                {
                    waitMonitor();
                }
                if (activity == null)
                    throw new RuntimeException("Cannot start OpenGL without an activity");
                if (activityDestroyed)
                    return;
                Log.i(TAG, "uAndroid.java: startGl: creating context...");
                uAndroidGl.createContext();
                Log.i(TAG, "uAndroid.java: startGl: attaching surface...");
                try
                {
                    uAndroidGl.attachSurface(view.getHolder());
                }
                catch(Exception e)
                {
                    // On attach failure the context is destroyed again and glActive stays false,
                    // so no half-started state remains.
                    uAndroidGl.destroyContext();
                    throw e;
                }
                glActive = true;
                monitor.notifyAll();
            }
        }
    }

    /** 
     * Detach the surface and destroy the context. Does nothing if OpenGL is not running.
     * @throws Exception on any error
     */
    public static void stopGl() throws Exception
    {
        Log.i(TAG, "uAndroid.java: stopGl");
        if (glActive)
        {
            synchronized(monitor)
            {
                uAndroidGl.detachSurface();
                uAndroidGl.destroyContext();
                // Clearing the flag and notifying releases the UI thread waiting in activityStop,
                // viewSurfaceDestroyed or viewDetachedFromWindow.
                glActive = false;
                monitor.notifyAll();
            }
        }
    }

    /** 
     * Swap GL buffers (display the back buffer). Does nothing if OpenGL is not running.
     * @throws Exception on any error
     */
    public static void swapGlBuffers()
        throws Exception
    {
        if (glActive)
            uAndroidGl.swapBuffers();
    }

    /** 
     * Check if we can use OpenGL and restart it if necessary.
     * @return check result:
     *         0 = OpenGL not running;
     *         2 = OpenGL restarted;
     *         3 = otherwise
     * @throws Exception on any error
     */
    public static int checkGl()
        throws Exception
    {
        if (!glActive)
            return 0;
        
        boolean glReady = uAndroidGl.isReadyToRender();
        
        synchronized(monitor)
        {
            // If exit is requested, just skip all other checks.
            if (activityDestroyed && glReady)
                return 3;
            
            // Any lost condition restarts OpenGL. stopGl releases the waiting UI thread, and
            // startGl then blocks until the activity and surface are usable again. The monitor is
            // reentrant, and the wait inside startGl releases it fully.
            if ((activity == null) || !glReady
                || activityDestroyed || activityPaused || activityStopped
                || !surfaceExists || !viewHasFocus)
            {
                stopGl();
                startGl();
                return 2;
            }
        }
        // Let other threads run.
        Thread.yield();
        Thread.yield();
        Thread.yield();
        
        return 3;
    }

    /** 
     * Checks if the screen is invalidated and needs redrawing. Reset the flag if set.
     * @return screen invalidated (true) since last call or not
     */
    public static boolean isScreenInvalid()
    {
        synchronized(monitor)
        {
            // Read and reset under one lock, so an invalidation arriving in between is not lost.
            boolean r = screenInvalid;
            screenInvalid = false;
            return r;
        }
    }

    /** 
     * Checks if the user requested exit.
     * @return true if the activity is destroyed and the application will close.
     */
    public static boolean isExitRequested()
    {
        synchronized(monitor)
        {
            return activityDestroyed;
        }
    }

    /**
     * Set minimum screen saver timeout on the UI thread.
     * @param seconds
     */
    public static void setMinScreenSaverTimeout(final int seconds)
    {
        synchronized(monitor)
        {
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (view != null)
                            view.setMinScreenSaverTimeout(seconds);
                    }
                });
            }
        }
    }

    /** 
     * Get key status, store up to 4 simultaneously pressed keys.
     * @return key codes pressed, for each key an 8-bit field of an int
     */
    public static int getKeys()
    {
        synchronized(monitor)
        {
            return keys;
        }
    }

    /**
     * Reset key status, forget all pressed keys. 
     */
    public static void clearKeys()
    {
        synchronized(monitor)
        {
            keys = 0;
        }
    }

    /**
     * Get some mouse axis, currently just 2 are supported: X (0), Y(1).
     */
    public static int getMouseAxis(int axis)
    {
        synchronized(monitor)
        {
            if (axis == 0)
                return mouseX;
            else if (axis == 1)
                return mouseY;
            else
                return 0;
        }
    }

    /**
     * Get mouse button status.
     * @return pressed mouse buttons
     */
    public static int getMouseButtons()
    {
        synchronized(monitor)
        {
            return mouseButtons;
        }
    }

    /**
     * Move the mouse to a position.
     * @param x X position
     * @param y Y position
     */
    public static void moveMouse(int x, int y)
    {
        synchronized(monitor)
        {
            mouseX = x;
            mouseY = y;
        }
    }

    /**
     *  Current joystick axis position.
     *  @param axis axis number between 0 and 31
     *  @return position value
     */
    public static float getJoystickAxis(int axis)
    {
        synchronized(monitor)
        {
            // An axis outside 0 to 31 throws ArrayIndexOutOfBoundsException.
            return joystickAxes[axis];
        }
    }

    /** 
     * Current joystick button status, for each button 1 bit in the result is set when pressed.
     * @return one bit for each button between 0 and 31
     */
    public static int getJoystickButtons()
    {
        synchronized(monitor)
        {
            return joystickButtons;
        }
    }


    /**
     * Get file size of an asset file.
     * @param filePath filename in assets/ of the APK file
     * @return file length in bytes
     */
    public static long getAssetFileSize(String filePath)
        throws Exception
    {
        Log.i(TAG, "getAssetFileSize(\"" + filePath + "\")");
        AssetFileDescriptor fd = assetManager.openFd(filePath);
        long result;
        try
        {
            result = fd.getLength();
        }
        finally
        {
            // Closed in finally so the descriptor is released even if getLength throws.
            fd.close();
        }
        Log.i(TAG, "getAssetFileSize: length = " + result);
        return result;
    }

    /**
     * Open an asset file. Return a handle according to the first not occupied one in openedAssets.
     * @param filePath filename in assets/ of the APK file
     * @return file handle to pass to the other uAndroid...AssetFile method
     */
    public static int openAssetFile(String filePath) throws Exception
    {
        Log.i(TAG, "uAndroid.openAssetFile: " + filePath);
        // Picks the smallest free handle from 1 up, so 0 is never returned and closed handles are
        // reused. Example: with handles 1 and 3 open, the next handle is 2.
        int handle = 1;
        while (openedAssets.containsKey(handle))
            ++handle;
        // If open throws, no handle is stored.
        InputStream in = assetManager.open(filePath);
        openedAssets.put(handle, in);
        return handle;
    }

    /**
     * Read from an asset file up to b.length bytes. 
     * @param handle the file handle returned by openAssetFile
     * @param b the byte array to read into
     * @return number of bytes actually read, 0 means end of file is reached
     */
    public static int readAssetFile(int handle, byte[] b) throws Exception
    {
        InputStream in = openedAssets.get(handle);
        if (in == null)
            throw new Exception("readAssetFile: invalid handle");
        int len = in.read(b);
        // InputStream.read() returns -1 at end of file, callers expect 0.
        if (len < 0)
            len = 0;
        return len;
    }

    /**
     * Close an asset file. 
     * @param handle the file handle returned by openAssetFile
     */
    public static void closeAssetFile(int handle) throws Exception
    {
        Log.i(TAG, "closeAssetFile(" + handle + ")");
        // An unknown or already closed handle is ignored.
        InputStream in = openedAssets.remove(handle);
        if (in != null)
            in.close();
    }

    /**
     * Open (create) a sound device.
     * @param frequency playback frequency
     * @param stereo playback stereo or mono
     * @return result of the sound device's open call
     */
    public static int openSound(int frequency, boolean stereo) throws Exception
    {
        return sound.open(frequency, stereo);
    }
    
    /**
     * Close the sound device.
     */
    public static void closeSound()
    {
        sound.close();
    }

    /**
     * Show an exception in the log with a text.
     * @param text message text
     * @param e exception to log
     */
    public static void logException(String text, Throwable e)
    {
        Log.e(TAG, text + ": " + Log.getStackTraceString(e));
    }

    /**
     * Ask the GUI thread to show an error dialog and wait until it is confirmed.
     * Does nothing if no activity exists.
     * @param text text message for the dialog
     */
    public static void showErrorDialog(String text)
    {
        synchronized(monitor)
        {
            // The monitor is held from posting to waiting, so the OK handler's notify cannot be
            // missed; waitMonitor releases the monitor for it. With no activity nothing is posted,
            // and the method returns at once unless other dialogs are pending.
            createErrorDialog(text, false);
            while (errorDialogCount > 0)
                waitMonitor();
        }
    }
}
