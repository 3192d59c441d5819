/*
 * Listens to every AudioTrack write to check the game's sound. The first buffer must hold
 * something other than silence, the play state must follow pause and resume, and ending must
 * release the track. Afterwards the test opens and closes sound directly to check the sizes it
 * returns and that a second open fails.
 */
package dalletia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.media.AudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class uAndroidSoundTest
{
    @Test
    public void theGamesTonePlaysWhileTheActivityIsResumed() throws Exception
    {
        // Writes arrive on the sound thread while waitFor polls on this one, hence the
        // copy-on-write list.
        List<byte[]> writes = new CopyOnWriteArrayList<byte[]>();
        // A one-element array, because the lambda may capture only effectively final locals.
        AudioTrack[] track = new AudioTrack[1];
        ShadowAudioTrack.addAudioDataListener((t, data, format) ->
        {
            track[0] = t;
            writes.add(data);
        });
        Phone phone = Phone.launch();
        phone.waitFor(() -> !writes.isEmpty());
        // 512 samples of 16 bits for the game's 22050 Hz mono.
        assertEquals(1024, writes.get(0).length);
        assertFalse(Arrays.equals(new byte[1024], writes.get(0)));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());
        phone.controller.pause();
        phone.waitFor(() -> track[0].getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
        phone.controller.resume();
        phone.waitFor(() -> track[0].getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        phone.end();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track[0].getState());

        // 44100 Hz stereo gives 2048 and 11025 Hz mono gives 256; opening again before closeSound
        // throws Err.
        assertEquals(2048, uAndroid.openSound(44100, true));
        assertThrows(uAndroidSound.Err.class, () -> uAndroid.openSound(11025, false));
        uAndroid.closeSound();
        assertEquals(256, uAndroid.openSound(11025, false));
        uAndroid.closeSound();
    }
}
