/*
 * Streams 16-bit PCM to an AudioTrack from a dedicated thread that pulls samples from
 * uAndroid.fillSoundBuffer. open creates the track, starts the thread and returns the chunk size
 * in shorts; setActive starts or pauses playback; close stops the thread and releases the track.
 * The active and stopThread flags are shared with the thread under monitor, and notifyAll wakes
 * the thread whenever either changes.
 */
package dalletia.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

class uAndroidSound
{
  static class Err extends Exception
  {
    public Err(String message)
    {
      super(message);
    }

    @Override
    public String toString()
    {
      return "uAndroidSound Error: " + getMessage();
    }
  }

  private static final String TAG = "dalletia";

  /**
   * Lock and wait object guarding active and stopThread between the caller and the sound thread.
   */
  private Object      monitor      = new Object();
  private boolean     active       = false;
  private AudioTrack  audioTrack   = null;
  private int         bufferSize   = 0;
  private long        bufferTime   = 0;
  private long        atBufferTime = 0;
  private Thread      thread       = null;
  private boolean     stopThread   = false;

  void setActive(boolean active)
  {
    synchronized (monitor)
    {
      if (this.active != active)
      {
        this.active = active;
        monitor.notifyAll();
      }
    }
  }

  /**
   * Only one open at a time; a second open without close throws.
   */
  int open(int rate, boolean stereo) throws Err
  {
    synchronized (monitor)
    {
      if (audioTrack != null)
        throw new Err("Sound already opened");

      int config = stereo?(AudioFormat.CHANNEL_CONFIGURATION_STEREO):(AudioFormat.CHANNEL_CONFIGURATION_MONO);
      int format = AudioFormat.ENCODING_PCM_16BIT;
      
      int atBufSizeBytes;
      
      try
      {
        // An error code or exception from the size query falls back to 0, which is replaced by a
        // default below.
        atBufSizeBytes = AudioTrack.getMinBufferSize(rate, config, format);
        if (atBufSizeBytes <= 0)
        {
          Log.e(TAG, "uAndroidSound.open: AudioTrack.getMinBufferSize failed: " + atBufSizeBytes);
          atBufSizeBytes = 0;
        }
        else
          Log.i(TAG, "uAndroidSound.open: Minimum AudioTrack buffer size: " + atBufSizeBytes + " bytes");
      }
      catch (Exception e)
      {
        Log.e(TAG, "uAndroidSound.open: Exception from AudioTrack.getMinBufferSize: " + e);
        atBufSizeBytes = 0;
      }

      // Chunk size in shorts: 256, doubled for stereo and again for each rate threshold passed.
      // Example: 44100 Hz stereo gives 2048 shorts, and bufferTime = 2048*1000/44100/2 = 23 ms
      // with integer division.
      bufferSize = 256;

      if (stereo)
        bufferSize *= 2;

      if (rate > 11025)
        bufferSize *= 2;
      if (rate > 22050)
        bufferSize *= 2;

      bufferTime = bufferSize * 1000 / rate / (stereo?2:1);
      
      // The AudioTrack buffer is in bytes (2 per short). If unknown it is four chunks; otherwise
      // it is raised to at least one chunk.
      if (atBufSizeBytes <= 0)
        atBufSizeBytes = bufferSize * 2 * 4;
      else if (atBufSizeBytes < bufferSize * 2)
        atBufSizeBytes = bufferSize * 2;
      
      // Converts bytes to shorts, then to milliseconds the same way as bufferTime.
      atBufferTime = (atBufSizeBytes / 2) * 1000 / rate / (stereo?2:1);

      Log.i(TAG, "uAndroidSound.open: Used AudioTrack buffer size: " + atBufSizeBytes + " bytes (" + atBufferTime + " ms)");
      Log.i(TAG, "uAndroidSound.open: Used interface buffer size: " + bufferSize + " shorts (" + bufferTime + " ms)");

      try
      {
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                     rate,
                     config,
                     format,
                     atBufSizeBytes,
                     AudioTrack.MODE_STREAM);
      }
      catch (Exception e)
      {
        audioTrack = null;

        throw new Err("Exception while creating AudioTrack: " + e);
      }

      // A constructor that returns can still leave the track uninitialized, so it is released
      // before throwing.
      if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
      {
        audioTrack.release();
        audioTrack = null;

        throw new Err("Failed to create AudioTrack - BAD STATE");
      }

      thread = new Thread("SoundThread")
      {
        @Override
        public void run()
        {
          threadFunc();
        }
      };

      // Reset before starting so an earlier close does not immediately stop the new thread.
      stopThread = false;
      thread.start();

      return bufferSize;
    }
  }

  /**
   * The flag is set under the lock, but the join happens outside it because the thread needs the
   * monitor to see stopThread; joining while holding it would never finish. Interrupts are
   * swallowed and the join is retried until the thread ends.
   */
  void close()
  {
    synchronized (monitor)
    {
      if (audioTrack == null)
        return;

      stopThread = true;
      monitor.notifyAll();
    }

    for (;;)
    {
      try
      {
        thread.join();
        break;
      }
      catch (InterruptedException e)
      {
      }
    }

    thread = null;

    audioTrack.release();
    audioTrack = null;
  }

  private void threadFunc()
  {
    try
    {
      short[] buffer = new short[bufferSize];

      for (;;)
      {
        synchronized (monitor)
        {
          // Sleeps while inactive; setActive or close wakes it.
          while (!active && !stopThread)
              try { monitor.wait(); } catch(InterruptedException e) {}

          if (stopThread)
            break;
        }
        
        audioTrack.play();
        
        // Starting one chunk in the past makes the first pacing step compute a negative wait, so
        // the first chunk is written at once and tm resets to now.
        long tm = SystemClock.uptimeMillis() - bufferTime;
        
        for (;;)
        {
          synchronized (monitor)
          {
            if (!active || stopThread)
              break;
          }

          // Pacing applies only when the track buffer holds more than one chunk. Each chunk is
          // then scheduled 90% of a chunk after the previous one, slightly faster than playback,
          // so the track buffer keeps filling (20 ms for a 23 ms chunk). A wait of zero or less,
          // or of a second or more, resets the schedule to now.
          if (bufferTime < atBufferTime)
          {
            tm = tm + (bufferTime * 9) / 10;

            // Wait until buffer underrun can occur
            long t = tm - SystemClock.uptimeMillis();
            if ((t <= 0) || (t >= 1000))
              tm -= t;
            else
            {
              try { Thread.sleep(t); } catch (InterruptedException e) { }
            }
          }

          // Silence is written when no samples are supplied, so the track keeps receiving data.
          if (!uAndroid.fillSoundBuffer(buffer, bufferSize))
            Arrays.fill(buffer, 0, bufferSize, (short)0);

          // A negative result is an error code: the track is stopped, the error is reported as
          // fatal and the thread ends.
          int res = audioTrack.write(buffer, 0, bufferSize);
          if (res < 0)
          {
            audioTrack.stop();
            uAndroid.fatalError("uAndroidSound.threadFunc: AudioTrack.write failed: " + res);
            
            return;
          }
        }
        
        // Leaving the inner loop pauses the track; the next activation calls play again.
        audioTrack.stop();
      }
    }
    catch (Throwable e)
    {
      // Any throwable ends the thread and is reported through fatalError.
      uAndroid.fatalError("uAndroidSound.threadFunc", e);
    }
  }
  
}
