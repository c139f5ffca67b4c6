/*
 * Stand-in for the device's MediaMuxer (a Robolectric shadow, not the app's code). It writes the
 * tracks and samples, with their times and flags, to the output file in a plain container of its
 * own that RetrieverStandIn reads: "CARDMUX1", the track formats as key=value text, then one record
 * per sample (track, time in us, flags, size, data) until the end of the file. As on a device,
 * tracks are added before start and samples are written only between start and stop.
 */
package com.evveren.card.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMuxer.class)
public class MuxerStandIn {
    static final String MAGIC = "CARDMUX1";

    private final List<MediaFormat> tracks = new ArrayList<>();
    private DataOutputStream out;
    private boolean started;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("Muxer is not initialized.");
        tracks.add(format);
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() throws IOException {
        if (started || tracks.isEmpty()) throw new IllegalStateException("Can't start due to wrong state.");
        started = true;
        out.writeUTF(MAGIC);
        out.writeInt(tracks.size());
        for (MediaFormat f : tracks) {
            StringBuilder s = new StringBuilder();
            for (String key : f.getKeys()) {
                int type = f.getValueTypeForKey(key);
                if (type == MediaFormat.TYPE_INTEGER) s.append(key).append('=').append(f.getInteger(key)).append('\n');
                else if (type == MediaFormat.TYPE_STRING) s.append(key).append('=').append(f.getString(key)).append('\n');
            }
            out.writeUTF(s.toString());
        }
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) throws IOException {
        if (!started) throw new IllegalStateException("Can't write, muxer is not started");
        if (trackIndex < 0 || trackIndex >= tracks.size()) throw new IllegalArgumentException("trackIndex is invalid");
        byte[] data = new byte[info.size];
        ByteBuffer src = byteBuf.duplicate();
        src.position(info.offset);
        src.get(data);
        out.writeInt(trackIndex);
        out.writeLong(info.presentationTimeUs);
        out.writeInt(info.flags);
        out.writeInt(data.length);
        out.write(data);
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) throw new IllegalStateException("Can't stop due to wrong state.");
        started = false;
        out.close();
    }

    @Implementation
    protected void release() throws IOException {
        out.close();
    }
}
