package com.pellalix.nativeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.pellalix.MainActivity;

import java.lang.reflect.Field;

import com.lanredex.SdkTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioRecorderTest extends SdkTestBase {
    @Test
    public void recordsOnceAtATimeAndPlaysBack() throws Exception {
        MainActivity.SetMainActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("", AudioRecorder.stop());
        assertTrue(AudioRecorder.start());
        assertFalse(AudioRecorder.start());
        String path = AudioRecorder.stop();
        assertTrue(path.endsWith("/files/cache/record.amr"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(AudioRecorder.playRecord(path));
        Field current = AudioRecorder.class.getDeclaredField("mediaPlayer");
        current.setAccessible(true);
        MediaPlayer player = (MediaPlayer) current.get(null);
        assertTrue(player.isPlaying());
        AudioRecorder.stopPlayRecord();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
