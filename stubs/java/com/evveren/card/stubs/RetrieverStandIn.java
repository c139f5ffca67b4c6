/*
 * Stand-in for the device's MediaMetadataRetriever (a Robolectric shadow, not the app's code). It
 * reads the container MuxerStandIn writes: the duration comes from the samples' times (each
 * track's last sample lasts as long as the gap before it), and getFrameAtTime decodes the stored
 * video frame nearest the asked time.
 */
package com.evveren.card.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMetadataRetriever.class)
public class RetrieverStandIn extends ShadowMediaMetadataRetriever {
    private final List<String> mimes = new ArrayList<>();
    private final List<long[]> times = new ArrayList<>();   // {track, ptsUs}
    private final List<byte[]> videoFrames = new ArrayList<>();
    private final List<Long> videoTimes = new ArrayList<>();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (!MuxerStandIn.MAGIC.equals(in.readUTF())) throw new IllegalArgumentException();
            int tracks = in.readInt();
            for (int t = 0; t < tracks; t++) {
                String mime = "";
                for (String line : in.readUTF().split("\n")) if (line.startsWith("mime=")) mime = line.substring(5);
                mimes.add(mime);
            }
            while (true) {
                int track;
                try {
                    track = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                long pts = in.readLong();
                in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                times.add(new long[]{track, pts});
                if (mimes.get(track).startsWith("video/")) {
                    videoFrames.add(data);
                    videoTimes.add(pts);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000", e);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO || keyCode == MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) {
            String prefix = keyCode == MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO ? "audio/" : "video/";
            for (String m : mimes) if (m.startsWith(prefix)) return "yes";
            return null;
        }
        // Every key other than these three gives null in this stub, unlike the real retriever,
        // which also fills in keys such as METADATA_KEY_VIDEO_WIDTH for a video file.
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
        long endUs = 0;
        for (int t = 0; t < mimes.size(); t++) {
            long last = -1, gap = 0;
            for (long[] s : times) {
                if (s[0] != t) continue;
                if (last >= 0) gap = s[1] - last;
                last = s[1];
            }
            endUs = Math.max(endUs, last + gap);
        }
        return String.valueOf(endUs / 1000);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // This stub ignores the option argument and always picks the stored frame nearest timeUs,
        // unlike the real retriever, which uses the option to pick, for example, the previous or
        // next sync frame.
        int best = -1;
        for (int i = 0; i < videoTimes.size(); i++) {
            if (best < 0 || Math.abs(videoTimes.get(i) - timeUs) < Math.abs(videoTimes.get(best) - timeUs)) best = i;
        }
        return best < 0 ? null : BitmapFactory.decodeByteArray(videoFrames.get(best), 0, videoFrames.get(best).length);
    }
}
