/*
 * Checks the services the game calls on uAndroid after Phone.launch. Assets are read through small
 * integer handles that are reused once closed. An error dialog blocks the calling thread until OK,
 * while a fatal error finishes the activity. The game also gets the private save directory and the
 * language.
 */
package dalletia.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class uAndroidTest
{
    @Test
    public void assetsAreReadThroughReusedHandles() throws Exception
    {
        Phone phone = Phone.launch();
        // test.txt holds the 21 bytes read below; a read at its end returns 0.
        assertEquals(21, uAndroid.getAssetFileSize("test.txt"));
        int first = uAndroid.openAssetFile("test.txt");
        byte[] buffer = new byte[64];
        int length = uAndroid.readAssetFile(first, buffer);
        assertEquals("Asset for the tests.\n", new String(buffer, 0, length, UTF_8));
        assertEquals(0, uAndroid.readAssetFile(first, buffer));
        int second = uAndroid.openAssetFile("test.txt");
        // Two opens of the same file give two handles, and after closing the first, the next open
        // returns its number again.
        assertNotEquals(first, second);
        uAndroid.closeAssetFile(first);
        assertEquals(first, uAndroid.openAssetFile("test.txt"));
        uAndroid.closeAssetFile(second);
        // A closed handle can no longer be read, and a missing asset fails to open with
        // IOException.
        assertThrows(Exception.class, () -> uAndroid.readAssetFile(second, buffer));
        assertThrows(IOException.class, () -> uAndroid.openAssetFile("missing.txt"));
        uAndroid.closeAssetFile(first);
        phone.end();
    }

    @Test
    public void errorDialogsWaitForOkAndOnlyTheFirstFatalErrorIsShown() throws Exception
    {
        Phone phone = Phone.launch();
        // Called from another thread, as the game does; it must block until OK, so after 200 ms
        // the thread is still alive.
        Thread game = new Thread(() -> uAndroid.showErrorDialog("level missing"));
        game.start();
        phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR: level missing", shadowOf(dialog).getMessage().toString());
        game.join(200);
        assertTrue(game.isAlive());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.waitFor(() -> !game.isAlive());
        // A plain error dialog leaves the activity running.
        assertFalse(phone.activity.isFinishing());

        // Of two fatal errors in a row, only the first is logged with its stack trace and shown.
        // The second is dropped, so two dialogs are shown in all, the earlier plain one and this
        // one.
        uAndroid.fatalError("disk full", new IOException("no space"));
        uAndroid.fatalError("second");
        phone.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
        assertTrue(Phone.logged("disk full: java.io.IOException: no space\n\tat "));
        AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR: disk full: java.io.IOException: no space", shadowOf(fatal).getMessage().toString());
        fatal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.waitFor(phone.activity::isFinishing);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        phone.end();
    }

    @Test
    public void theGameGetsThePrivateSaveDirectoryAndTheLanguage()
    {
        // Set before launch, so the game reads German; getLanguage is expected to give only the
        // language code.
        Locale.setDefault(Locale.GERMANY);
        Phone phone = Phone.launch();
        File save = phone.activity.getDir("save", Context.MODE_PRIVATE);
        assertEquals(save.getAbsolutePath(), uAndroid.getSaveDirectory());
        assertTrue(save.isDirectory());
        assertEquals("de", uAndroid.getLanguage());
        phone.end();
    }
}
