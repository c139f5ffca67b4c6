/*
 * Stand-in for the device's MediaExtractor (a Robolectric shadow, not the app's code). It reads an
 * MP3 from a path or a content/file URI, decodes it with jlayer (Mp3Pcm) and exposes one audio
 * track with the real sample rate and channel count, handing out the 16-bit little-endian PCM in
 * chunks of 1152 frames with their times. Data that is no MP3 is refused as on a device.
 */
package com.evveren.card.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

@Implements(MediaExtractor.class)
public class ExtractorStandIn {
    private static final int CHUNK_FRAMES = 1152;

    private Mp3Pcm audio;
    private boolean selected;
    private int frame;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            load(in);
        }
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Failed to instantiate extractor.");
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    private void load(InputStream in) throws IOException {
        try {
            audio = Mp3Pcm.decode(in);
        } catch (IOException e) {
            throw new IOException("Failed to instantiate extractor.", e);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return audio == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (audio == null || index != 0) throw new IllegalArgumentException("track " + index);
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, audio.sampleRate, audio.channels);
    }

    @Implementation
    protected void selectTrack(int index) {
        getTrackFormat(index);
        selected = true;
    }

    private int frames() {
        return audio.pcm.length / audio.channels;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || frame >= frames()) return -1;
        int n = Math.min(CHUNK_FRAMES, frames() - frame);
        ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        out.position(offset);
        for (int i = 0; i < n * audio.channels; i++) out.putShort(audio.pcm[frame * audio.channels + i]);
        return n * audio.channels * 2;
    }

    @Implementation
    protected long getSampleTime() {
        if (!selected || frame >= frames()) return -1;
        return frame * 1_000_000L / audio.sampleRate;
    }

    @Implementation
    protected boolean advance() {
        if (!selected || frame >= frames()) return false;
        frame += CHUNK_FRAMES;
        return frame < frames();
    }

    @Implementation
    protected void release() {
        audio = null;
    }
}
