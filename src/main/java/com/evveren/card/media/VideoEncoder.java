/*
 * Wraps an AVC encoder fed through an input Surface and turns its output into muxer samples with
 * timestamps it assigns itself. The caller calls prepare, renders into surface(), and calls
 * drain(muxer, false) repeatedly, then drain(muxer, true) at the end, then release. Output that
 * arrives before trackIndex is set waits in pending. It is written on a later drain, once the
 * caller has added trackFormat() to the muxer and set trackIndex. Timestamps come from nextPtsUs
 * in frame-count, raw-relative or strict CFR mode, and a cap can end output early.
 */
package com.evveren.card.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频编码器封装：MediaCodec 编码 + 输入 Surface，并负责输出 PTS 的分配。
 */
final class VideoEncoder {

    /**
     * One compressed buffer copied out of a codec, used here for video and by the audio path for
     * AAC. ptsUs is the timestamp given to the muxer, and flags are the codec's buffer flags.
     */
    static final class Sample {
        final byte[] data;
        final long ptsUs;
        final int flags;

        Sample(byte[] data, long ptsUs, int flags) {
            this.data = data;
            this.ptsUs = ptsUs;
            this.flags = flags;
        }
    }

    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Samples produced before the muxer track exists, in output order; flushPending writes and
     * clears them.
     */
    private final List<Sample> pending = new ArrayList<>();

    private MediaCodec codec;
    private Surface surface;
    private MediaFormat trackFormat;
    private boolean finished;
    // 编码器输出时刻滞后于产生时刻的最新/最大值（μs）。
    static volatile long rawLagUs = 0;
    static volatile long maxLagUs = 0;
    // 首个输出帧的原始 PTS（μs）。
    private long firstPts = -1;
    private int fps = 30;
    // 已输出的帧数。
    private long frameCounter = 0;
    // true：以基准 raw 时间换算为从 0 起的相对 PTS（μs）；false（默认）：按帧计数生成 PTS。
    private boolean useRealPts;           // 是否使用真实 PTS
    private boolean ptsModeDecided;       // 是否已决定 PTS 模式
    private long baseRawUs = -1;          // 真实 PTS 基准 raw 时间
    private boolean originPending;        // 下一帧需检查与基准的偏差

    // ===== 正确帧计数 CFR =====
    // 默认关闭（false）。
    private boolean cfrMode;              // false=时钟帧计数+rebase(默认), true=正确帧计数CFR(备用)
    // 在 beginAt 中重置。
    private long lastBucket = -1;
    // 输出 PTS 上限：超过此值即结束编码输出，不再写入 muxer。
    private long capUs = -1L;
    // 最近分配的单调 PTS（μs），由 endPtsUs() 返回。
    private long lastPtsUs = -1;
    // muxer 轨道索引，未设置时为 -1。
    int trackIndex = -1;
    // 当前编码模式（mode() 返回）
    private String mode = "";

    /**
     * Tries High profile with VBR first and falls back to the plain format if configure throws.
     * The input surface must be created between configure and start, which is why it is made here.
     */
    void prepare(int width, int height, int targetFps, int bitRate) throws Exception {
        fps = targetFps;
        MediaFormat vf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        vf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        vf.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        vf.setInteger(MediaFormat.KEY_FRAME_RATE, targetFps);
        vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        trySet(vf, MediaFormat.KEY_MAX_B_FRAMES, 0);    // no B-frames → decode order = display order
        trySet(vf, MediaFormat.KEY_PRIORITY, 0);         // 0 = 实时优先级
        trySet(vf, MediaFormat.KEY_OPERATING_RATE, 60);
        boolean vbrHigh = false;
        try {
            MediaFormat hi = new MediaFormat(vf);
            hi.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            hi.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(hi, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            vbrHigh = true;
        } catch (Throwable e) {
            // A partly configured codec is released before the fallback creates a fresh one.
            try { if (codec != null) codec.release(); } catch (Throwable ignored) {}
            codec = null;
        }
        if (!vbrHigh) {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        surface = codec.createInputSurface();
        codec.start();
        // For example, "VBR+High 4000k" for a bitRate of 4_000_000.
        mode = (vbrHigh ? "VBR+High" : "default") + " " + (bitRate / 1000) + "k";
    }

    String mode() { return codec == null ? "none" : codec.getName() + " " + mode; }

    private static void trySet(MediaFormat f, String key, int v) {
        // 设置失败时忽略该项
        try { f.setInteger(key, v); } catch (Throwable ignored) {}
    }

    Surface surface() { return surface; }
    boolean formatReady() { return trackFormat != null; }
    MediaFormat trackFormat() { return trackFormat; }
    boolean finished() { return finished; }
    long frames() { return frameCounter; }

    /**
     * The non-EOS path polls with a zero timeout until the encoder has nothing ready, so it never
     * blocks the render loop. Pending samples are flushed before and after, so they reach the
     * muxer as soon as trackIndex is set.
     */
    void drain(MediaMuxer muxer, boolean endOfStream) throws Exception {
        if (codec == null || finished) return;
        flushPending(muxer);
        // End of input is signalled only once; repeated EOS drains just keep polling.
        if (endOfStream && !eosSignaled) {
            codec.signalEndOfInputStream();
            eosSignaled = true;
        }
        if (!endOfStream) {
            while (true) {
                int index = codec.dequeueOutputBuffer(info, 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                handleOutput(muxer, index);
                if (finished) return;
            }
            flushPending(muxer);
            return;
        }
        // EOS path
        int idle = 0;
        // After end of input, polls wait 10 ms each. 300 consecutive empty polls, about three
        // seconds, end output even without the end-of-stream flag.
        while (idle < 300) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) { idle++; continue; }
            idle = 0;
            handleOutput(muxer, index);
            if (finished) return;
        }
        finish(muxer);
    }

    private boolean eosSignaled;

    /**
     * A format change only stores trackFormat; adding the muxer track and setting trackIndex is
     * left to the caller.
     */
    private void handleOutput(MediaMuxer muxer, int index) throws Exception {
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            trackFormat = codec.getOutputFormat();
            return;
        }
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER || index < 0) return;
        ByteBuffer outBuf = codec.getOutputBuffer(index);
        // Codec-config data is no frame and gets no timestamp: trackFormat already carries it.
        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (outBuf == null || info.size <= 0 || config) { codec.releaseOutputBuffer(index, false); return; }
        byte[] data = new byte[info.size];
        ((Buffer) outBuf).position(info.offset);
        outBuf.get(data);
        if (firstPts < 0) firstPts = info.presentationTimeUs;
        // 编码器输出相对产生时刻的滞后时长 = 编码延迟。
        long lagUs = System.nanoTime() / 1000 - info.presentationTimeUs;
        // Only lags between 0 and 5 s are recorded; other readings are ignored.
        if (lagUs > 0 && lagUs < 5_000_000) { rawLagUs = lagUs; if (lagUs > maxLagUs) maxLagUs = lagUs; }
        // frameCounter is incremented after nextPtsUs, so the first frame in frame-count mode gets
        // pts 0. The counter advances even for frames dropped or capped below.
        long outPts = nextPtsUs(info.presentationTimeUs);
        frameCounter++;
        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        codec.releaseOutputBuffer(index, false);
        // The end-of-stream buffer's own data is not written; finish only flushes what is pending.
        if (eos) { finish(muxer); return; }
        // 负 PTS 的帧丢弃。
        if (outPts < 0) return;
        // 超过 PTS 上限 → 结束输出。
        if (capUs > 0 && outPts > capUs) { finish(muxer); return; }
        // The Sample is built before writeSample reuses the shared info object, so its flags still
        // belong to this buffer.
        Sample s = new Sample(data, outPts, info.flags);
        // muxer 轨道就绪时直接写入，否则暂存
        if (muxer != null && trackIndex >= 0) {
            writeSample(muxer, s);
        } else pending.add(s);
    }

    /** 输出 PTS 上限（μs），≤0 = 不限。 */
    void setPtsCap(long capUs) { this.capUs = capUs; }

    /** 启用正确帧计数 CFR：PTS 完全由帧序号决定。 */
    void enableCfr() { cfrMode = true; ptsModeDecided = true; useRealPts = false; }

    /** 改用真实 PTS，并以给定 raw 时间为基准换算相对 PTS。 */
    void beginAt(long originUs) {
        // From here on, every timestamp is raw minus base passed through monotonic, independent of
        // the frame count.
        useRealPts = true;
        ptsModeDecided = true;
        baseRawUs = originUs;
        originPending = true;   // 下一帧 raw 与基准偏差 > 5s 时改以该帧为基准
        lastBucket = -1;
    }

    /** 重设基准（同 beginAt），并把暂存样本改写为从 0 起、间隔 100μs 的 PTS。 */
    void rebaseTo(long originUs) {
        beginAt(originUs);
        long p = 0;
        for (int i = 0; i < pending.size(); i++) {
            Sample s = pending.get(i);
            // Three pending samples become 0, 100 and 200, and lastPtsUs becomes 200. A next real
            // timestamp at or below 200 is then pushed to 1200 by monotonic.
            pending.set(i, new Sample(s.data, p, s.flags));
            p += 100;
        }
        if (p > 0) lastPtsUs = p - 100;
    }

    /** 最近分配的单调 PTS（μs），尚无时返回 -1。 */
    long endPtsUs() { return lastPtsUs; }

    /**
     * CFR short-circuits everything, then the one-off origin check runs. Until the mode is
     * decided, the first raw time becomes the base, and frame-count timestamps are used until raw
     * moves more than 500 µs past it. At 30 fps, a first frame with raw 5_000_000 gets 0; raw
     * 5_033_333 is 33_333 past base, so real mode starts and that frame gets 33_333.
     */
    private long nextPtsUs(long rawUs) {
        // 正确帧计数：PTS = 帧索引 × 周期。
        if (cfrMode) {
            // Frame 3 at 30 fps gives 100_000 µs. These values bypass monotonic and leave
            // lastPtsUs unchanged.
            return frameCounter * 1_000_000L / fps;
        }
        if (originPending) {
            originPending = false;
            // The check runs only for the first frame after beginAt.
            if (Math.abs(rawUs - baseRawUs) > 5_000_000L) {
                baseRawUs = rawUs; // 与基准偏差超过 5s：以当前帧为新基准
                return monotonic(0);
            }
        }
        if (!useRealPts) {
            // 尚未决定模式：首帧 raw 记为基准；之后 raw 相对基准前进超过 500μs 即改用真实 PTS。
            if (!ptsModeDecided) {
                if (baseRawUs < 0) {
                    baseRawUs = rawUs;
                } else if (rawUs - baseRawUs > 500) {
                    useRealPts = true;
                    ptsModeDecided = true;
                }
            }
            if (!useRealPts) return frameCounter * 1_000_000L / fps;
        }
        long rel = rawUs - baseRawUs;
        if (rel < 0) rel = 0; // 早于基准的帧钳到 0
        return monotonic(rel);
    }

    /** 强制 PTS 单调递增：不大于上一个值时取上一个值 + 1000μs。 */
    private long monotonic(long c) {
        // Last 5000 with candidate 4000 gives 6000. Starting from -1, a candidate of 0 passes
        // unchanged.
        if (c <= lastPtsUs) c = lastPtsUs + 1000;
        lastPtsUs = c;
        return c;
    }

    private void flushPending(MediaMuxer muxer) throws Exception {
        // Nothing is written until trackIndex is set, and nothing after finish.
        if (muxer == null || trackIndex < 0 || pending.isEmpty() || finished) return;
        for (Sample s : pending) writeSample(muxer, s);
        pending.clear();
    }

    private void writeSample(MediaMuxer muxer, Sample s) throws Exception {
        // A fresh direct buffer per sample, sized exactly to the data and flipped, so the muxer
        // reads from 0 to the end.
        ByteBuffer buf = ByteBuffer.allocateDirect(s.data.length);
        ((Buffer) buf.put(s.data)).flip();
        info.set(0, s.data.length, s.ptsUs, s.flags);
        muxer.writeSampleData(trackIndex, buf, info);
    }

    /**
     * Flushing comes first because flushPending refuses to write once finished is true.
     */
    private void finish(MediaMuxer muxer) throws Exception {
        flushPending(muxer);
        finished = true;
    }

    /**
     * Each step is guarded separately, so a stop failure still releases the codec and the input
     * surface.
     */
    void release() {
        try { if (codec != null) codec.stop(); } catch (Exception ignored) {}
        try { if (codec != null) codec.release(); } catch (Exception ignored) {}
        try { if (surface != null) surface.release(); } catch (Exception ignored) {}
        codec = null; surface = null;
    }

}
