/*
 * Opens Audio57988 through the shared AudioScreenHost, picks menu items on its rows, and checks
 * through the media store's default sound URIs that the picked track became the ringtone,
 * notification or alarm sound. Setup mounts external storage and grants both write permissions
 * before the screen opens, and every test closes the host afterwards. The check compares sizes,
 * not contents: each asset's declared length against the bytes read back through the content
 * resolver.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * A row's menu sets its track as one of the three default sounds, with the grants already given.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private AudioScreenHost host;
    private Audio57988 screen;

    @Before
    public void start() throws Exception {
        host = new AudioScreenHost();
        // Storage state and grants are set before open(), so the screen sees them from its first
        // lifecycle call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.open(Audio57988.class);
    }

    @After
    public void finish() {
        host.close();
    }

    /**
     * openFd gives the asset's length without reading it, but it only works for assets stored
     * uncompressed in the package.
     */
    private long size(String asset) throws Exception {
        return host.app.getAssets().openFd(asset).getLength();
    }

    /** The size of the default sound of that type, as the media store gives it. */
    private long copied(int type) throws Exception {
        // Counts bytes one read at a time until read() returns -1, so a 1000-byte stored file
        // gives 1000.
        InputStream in = host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        long size = 0;
        while (in.read() >= 0) {
            size++;
        }
        in.close();
        return size;
    }

    @Test
    public void eachSoundTypeIsSetFromARowsMenu() throws Exception {
        // The rows picked here, 3, 1 and 0, go with tone_d, tone_b and tone_a in the assertions
        // below.
        host.pick(screen, 3, "Set as ringtone");
        host.pick(screen, 1, "Set as notification sound");
        host.pick(screen, 0, "Set as alarm sound");
        assertEquals(size("audio/tone_d.wav"), copied(RingtoneManager.TYPE_RINGTONE));
        assertEquals(size("audio/tone_b.wav"), copied(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(size("audio/tone_a.wav"), copied(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        // Row 4 is refused with a toast, and no alarm default is written, so its URI stays null.
        host.pick(screen, 4, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
