/*
 * Tests the static AudioRecorder under Robolectric. The first test covers one recording at a time,
 * stop returning the file path, and playback through a MediaPlayer that is read by reflection. The
 * second test covers recovery after prepare or stop fails, using the BusyMicrophone shadow, whose
 * static busy flag the test flips between calls.
 */
package com.pellalix.nativeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.pellalix.MainActivity;

import java.lang.reflect.Field;

import com.lanredex.SdkTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioRecorderTest extends SdkTestBase {
    @Test
    public void recordsOnceAtATimeAndPlaysBack() throws Exception {
        MainActivity.SetMainActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        // With nothing recording, stop gives an empty string rather than a path; a second start
        // while a recording runs gives false.
        assertEquals("", AudioRecorder.stop());
        assertTrue(AudioRecorder.start());
        assertFalse(AudioRecorder.start());
        String path = AudioRecorder.stop();
        // The recording lands as record.amr under the app's files/cache folder.
        assertTrue(path.endsWith("/files/cache/record.amr"));

        // Robolectric's media player needs media info registered for the path before it can
        // prepare and play; here that is a 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(AudioRecorder.playRecord(path));
        // The player is held in a private static field named mediaPlayer, and the test reads it by
        // reflection; renaming the field breaks this test.
        Field current = AudioRecorder.class.getDeclaredField("mediaPlayer");
        current.setAccessible(true);
        MediaPlayer player = (MediaPlayer) current.get(null);
        assertTrue(player.isPlaying());
        AudioRecorder.stopPlayRecord();
        // Stopping playback is expected to release the player, which leaves its shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** A microphone that another app holds, and a recording stopped before any sound came in. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * The flag is static, so the test sets it directly, and the test puts it back to false
         * itself.
         */
        static boolean busy;

        @Implementation
        protected void prepare() {
            if (busy) throw new IllegalStateException("microphone busy");
        }

        @Implementation
        protected void stop() {
            // Every stop throws, as when a recording is stopped before any sound came in.
            throw new RuntimeException("stop failed: nothing recorded");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aFailedStartOrStopLetsTheNextRecordingStart() {
        MainActivity.SetMainActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        BusyMicrophone.busy = true;
        // A failed prepare makes start give false and stop give an empty string; the true start
        // that follows shows the failure left no recording marked as running.
        assertFalse(AudioRecorder.start());
        assertEquals("", AudioRecorder.stop());
        BusyMicrophone.busy = false;
        assertTrue(AudioRecorder.start());
        // stop passes the shadow's exception to the caller, yet the next start succeeds, so a
        // throwing stop must still leave the recorder free.
        assertThrows(RuntimeException.class, AudioRecorder::stop);
        assertTrue(AudioRecorder.start());
        assertThrows(RuntimeException.class, AudioRecorder::stop);
    }
}
