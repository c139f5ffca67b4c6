/*
 * Tests AudioPlayerController through its Listener, which appends each callback to events in order
 * and keeps the reported duration. One test plays a bundled asset, toggles pause and resume, and
 * expects a second request for the same asset to stop playback and drop the source. The other
 * expects a file that is not audio to give one error and leave no source.
 */
package com.evveren.card.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.evveren.card.UiSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerControllerTest {
    private static final String TRACK = "music/music-5de3020a5f704ee881936e2152bc6c67.mp3";

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty event list and
     * a fresh player.
     */
    private final List<String> events = new ArrayList<>();
    private final AudioPlayerController player = new AudioPlayerController();
    private int duration;

    {
        player.setListener(new AudioPlayerController.Listener() {
            @Override public void onPrepared(int durationMs) { events.add("prepared"); duration = durationMs; }
            @Override public void onCompletion() { events.add("completed"); }
            @Override public void onError(String message) { events.add("error " + message); }
        });
    }

    @Test
    public void playsTogglesAndStopsWhenAskedForTheSameSourceAgain() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With nothing loaded, toggle returns false.
        assertFalse(player.toggle());
        player.playAsset(ctx, TRACK);
        UiSupport.idle();
        assertEquals(List.of("prepared"), events);
        // The bundled tone lasts 4 s, plus the MP3 encoder's padding.
        assertTrue("duration " + duration, duration >= 4000 && duration < 4200);
        assertTrue(player.isPlaying());
        // While a source is loaded, each toggle returns true and flips between paused and playing.
        assertTrue(player.toggle());
        assertFalse(player.isPlaying());
        assertTrue(player.toggle());
        assertTrue(player.isPlaying());

        // Asked again for the same asset, the player stops rather than restarting, and the checks
        // need no idle first.
        player.playAsset(ctx, TRACK);
        assertFalse(player.hasSource());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aSourceThatCannotPlayCallsOnErrorAndLeavesNoSource() throws Exception {
        File notAudio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.mp3");
        try (FileOutputStream out = new FileOutputStream(notAudio)) {
            out.write("not audio".getBytes());
        }
        player.playUri(RuntimeEnvironment.getApplication(), Uri.fromFile(notAudio));
        UiSupport.idle();
        assertEquals(List.of("error 音频播放失败"), events);
        assertFalse(player.hasSource());
    }
}
