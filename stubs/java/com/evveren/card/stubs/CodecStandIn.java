/*
 * Stand-in for the device's MediaCodec hardware (a Robolectric shadow, not the app's code).
 * Audio encoders and decoders pass PCM through, in buffers large enough for the app's chunks.
 * A video encoder configured for surface input gives an input Surface (SurfaceStandIn). After the
 * output format it gives a codec-config buffer at time 0, as AVC encoders give their parameter
 * sets; then each frame posted to it becomes one output sample, a quarter-size JPEG of the frame
 * stamped with the time it was posted; signalEndOfInputStream ends the stream with an empty
 * end-of-stream buffer.
 */
package com.evveren.card.stubs;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class CodecStandIn extends ShadowMediaCodec {
    private static final int AUDIO_BUFFER_SIZE = 64 * 1024;
    /** As many output buffers as Robolectric's codec has. */
    private static final int OUTPUT_SLOTS = 10;

    private static final class Sample {
        final byte[] data;
        final long ptsUs;
        final int flags;

        Sample(byte[] data, long ptsUs, int flags) {
            this.data = data;
            this.ptsUs = ptsUs;
            this.flags = flags;
        }
    }

    /** Set once createInputSurface has run: this codec then encodes surface frames. */
    private MediaFormat surfaceFormat;
    private boolean formatReported;
    private long lastPtsUs;
    private int nextIndex;
    private final BlockingQueue<Sample> posted = new LinkedBlockingQueue<>();
    private final Map<Integer, Sample> dequeued = new HashMap<>();

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (nameIsType && name.startsWith("audio/")) {
            CodecConfig passThrough = new CodecConfig(AUDIO_BUFFER_SIZE, AUDIO_BUFFER_SIZE, (in, out) -> out.put(in));
            if (encoder) addEncoder(name, passThrough);
            else addDecoder(name, passThrough);
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat in = getInputFormat();
        surfaceFormat = MediaFormat.createVideoFormat(in.getString(MediaFormat.KEY_MIME),
                in.getInteger(MediaFormat.KEY_WIDTH), in.getInteger(MediaFormat.KEY_HEIGHT));
        posted.add(new Sample(("config " + in.getInteger(MediaFormat.KEY_WIDTH) + "x" + in.getInteger(MediaFormat.KEY_HEIGHT)).getBytes(),
                0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        Surface surface = new Surface();
        ((SurfaceStandIn) Shadow.extract(surface)).attach(this, surfaceFormat.getInteger(MediaFormat.KEY_WIDTH),
                surfaceFormat.getInteger(MediaFormat.KEY_HEIGHT));
        return surface;
    }

    /** Called by SurfaceStandIn for every frame posted to the input surface. */
    void post(Bitmap frame) {
        long ptsUs = System.nanoTime() / 1000;
        Bitmap small = Bitmap.createScaledBitmap(frame, frame.getWidth() / 4, frame.getHeight() / 4, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        small.recycle();
        lastPtsUs = ptsUs;
        posted.add(new Sample(jpeg.toByteArray(), ptsUs, MediaCodec.BUFFER_FLAG_KEY_FRAME));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        posted.add(new Sample(new byte[0], lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (surfaceFormat == null) return super.native_dequeueOutputBuffer(info, timeoutUs);
        if (!formatReported) {
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        Sample s;
        try {
            s = timeoutUs < 0 ? posted.take() : posted.poll(timeoutUs, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            s = null;
        }
        if (s == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        int index = nextIndex++ % OUTPUT_SLOTS;
        dequeued.put(index, s);
        info.set(0, s.data.length, s.ptsUs, s.flags);
        return index;
    }

    @Implementation
    @Override
    protected ByteBuffer getBuffer(boolean input, int index) {
        if (surfaceFormat == null || input) return super.getBuffer(input, index);
        Sample s = dequeued.get(index);
        return s == null ? null : ByteBuffer.wrap(s.data);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        if (surfaceFormat == null) super.releaseOutputBuffer(index, render);
        else dequeued.remove(index);
    }

    @Implementation
    @Override
    protected MediaFormat getOutputFormat() {
        return surfaceFormat != null ? surfaceFormat : super.getOutputFormat();
    }
}
