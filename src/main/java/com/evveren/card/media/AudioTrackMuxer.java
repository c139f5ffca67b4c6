/*
 * Turns a chosen audio source, or silence, into AAC samples ready for a muxer track of a given
 * length. prepare drives the flow. decode pulls the first audio track through MediaExtractor and a
 * MediaCodec decoder into interleaved 16-bit PCM. fitToDuration resamples that to 44.1 kHz stereo
 * at exactly the output length, looping short sources. normalize lifts quiet audio with one fixed
 * gain, and encodeAac feeds the result to an AAC-LC encoder. Any failure along the way falls back
 * to a silent track of the same length, with the reason carried in Bundle.error.
 */
package com.evveren.card.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 把源音轨解码 → 线性重采样到精确目标时长 → AAC 编码，产出可交给 MediaMuxer 的音频样本。
 */
final class AudioTrackMuxer {

    /**
     * Output sample rate and channel count are shared by fitToDuration, the silence buffers in
     * prepare and encodeAac; PCM handed to encodeAac must already match them.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;

    /** 解码 + 编码的产物（AAC 压缩样本）。 */
    static final class Bundle {
        final MediaFormat format;                // 编码器输出格式（含 csd-0），供 addTrack；彻底失败为 null
        final List<VideoEncoder.Sample> samples; // 音频压缩样本；彻底失败为空列表
        final String error;                      // 解码/编码出错时的说明，成功为 null
        Bundle(MediaFormat format, List<VideoEncoder.Sample> samples, String error) {
            this.format = format; this.samples = samples; this.error = error;
        }
    }

    /** 解码后的 PCM。 */
    private static final class Decoded {
        final short[] pcm; final int sampleRate; final int channels;
        Decoded(short[] pcm, int sampleRate, int channels) {
            this.pcm = pcm; this.sampleRate = sampleRate; this.channels = channels;
        }
    }

    /**
     * 准备音轨。解码或编码失败时改用静音轨，并在 {@code error} 中带回原因。
     */
    static Bundle prepare(Context ctx, String mediaUriString, long outDurationUs) {
        String error = null;
        short[] pcm = null;
        // A null or empty URI skips decoding entirely, so pcm stays null and the silence branch
        // below supplies the track with error still null.
        if (mediaUriString != null && !mediaUriString.isEmpty()) {
            try {
                // decode may read up to one second past outDurationUs, so the PCM can be longer
                // than needed; fitToDuration then trims or loops it.
                Decoded decoded = decode(ctx, mediaUriString, outDurationUs);
                // 先精确适配输出画面时长，再把响度归一：两步都在「最终目标 PCM」上做，
                // 这样峰值检测只受真实音轨内容影响，与是否经过拉伸/复制无关。
                pcm = fitToDuration(decoded, (int) (outDurationUs / 1000L));
                // normalize runs only when fitToDuration produced frames; it returns null for an
                // empty decode or a non-positive duration.
                if (pcm != null) normalize(pcm);
            } catch (Exception e) {
                // Any decode failure is kept as a message, using the exception class name when
                // there is none, and the track continues as silence.
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
        }
        if (pcm == null) {
            // Silent length in frames comes from milliseconds: 3_000_000 µs gives 3000 ms × 44100
            // / 1000 = 132300 frames, so 264600 zero shorts for two channels. Dividing to
            // milliseconds first drops any sub-millisecond remainder, as fitToDuration does.
            int samples = (int) (outDurationUs / 1000L * SAMPLE_RATE / 1000L);
            pcm = new short[samples * CHANNELS];
        }
        try {
            // encodeAac returns null when the encoder gave no format or no samples. Only the first
            // error is kept, so a decode message is not overwritten by an encode one.
            Bundle encoded = encodeAac(pcm);
            if (encoded != null) return new Bundle(encoded.format, encoded.samples, error);
            if (error == null) error = "音频编码无输出";
        } catch (Exception e) {
            if (error == null) error = e.getMessage() == null ? "音频编码失败" : e.getMessage();
        }
        // Second attempt with pure silence, so a PCM buffer that failed to encode still yields a
        // playable track of the right length.
        int samples = (int) (outDurationUs / 1000L * SAMPLE_RATE / 1000L);
        short[] silence = new short[samples * CHANNELS];
        try {
            Bundle encoded = encodeAac(silence);
            if (encoded != null) return new Bundle(encoded.format, encoded.samples, error);
        } catch (Exception ignored) {
        }
        // Last resort with no format and no samples, so the caller must check format before adding
        // a track; error is never null here.
        return new Bundle(null, Collections.emptyList(), error != null ? error : "音频编码失败");
    }

    /**
     * Opens the source in the extractor and picks the first track whose MIME starts with "audio/".
     * It runs that track through a decoder and collects every output byte. Sample rate and channel
     * count start from the track format and are replaced if the decoder reports a new output
     * format.
     */
    private static Decoded decode(Context ctx, String mediaUriString, long outDurationUs) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        // Set by whichever branch made a temp copy, so that copy can be deleted after extraction.
        File extractorTemp = null;
        // 支持内置音乐（asset:<path>）和 content:// / file:// URI。
        // 内置音乐先复制到 cache 再读取；URI 直接读取失败时再复制到 cache 读取。
        if (mediaUriString.startsWith("asset:")) {
            try {
                // Fixed cache name for bundled assets, so each call overwrites the previous copy.
                File tmp = new File(ctx.getCacheDir(), "asset_audio_tmp");
                InputStream in = ctx.getAssets().open(mediaUriString.substring("asset:".length()));
                try {
                    OutputStream out = new FileOutputStream(tmp);
                    try { byte[] buf = new byte[65536]; int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n); }
                    finally { out.close(); }
                } finally { in.close(); }
                ex.setDataSource(tmp.getAbsolutePath());
                extractorTemp = tmp;
            } catch (Exception ae) { if (extractorTemp != null) extractorTemp.delete(); ex.release(); throw new IllegalArgumentException("内置音乐读取失败：" + ae.getMessage(), ae); }
        } else {
            // The URI is read directly first. Only if the extractor rejects it is the stream
            // copied through the ContentResolver into a timestamped cache file.
            try { ex.setDataSource(ctx, Uri.parse(mediaUriString), null); }
            catch (Exception e) {
                File tmp = new File(ctx.getCacheDir(), "audio_tmp_" + System.currentTimeMillis());
                try { InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(mediaUriString));
                if (in == null) throw new IllegalArgumentException("无法打开音频：" + mediaUriString);
                try { OutputStream out = new FileOutputStream(tmp); try { byte[] buf = new byte[65536]; int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n); } finally { out.close(); } } finally { in.close(); }
                ex.setDataSource(tmp.getAbsolutePath()); extractorTemp = tmp; }
                catch (Exception ce) { tmp.delete(); ex.release(); throw ce; } }
        }
        int sampleRate = SAMPLE_RATE;
        // Channel count defaults to mono when the format omits it; fitToDuration then copies the
        // one channel into both outputs.
        int channels = 1;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();

        // Released and deleted in finally, so a missing audio track or a throwing decoder leaves
        // neither the extractor, the decoder nor the temp copy behind.
        MediaCodec dec = null;
        try {
            int audioTrack = -1;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { audioTrack = i; break; }
            }
            if (audioTrack < 0) throw new IllegalArgumentException("无音频轨");
            ex.selectTrack(audioTrack);
            MediaFormat inFormat = ex.getTrackFormat(audioTrack);
            String mime = inFormat.getString(MediaFormat.KEY_MIME);
            sampleRate = integerOr(inFormat, MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
            channels = integerOr(inFormat, MediaFormat.KEY_CHANNEL_COUNT, 1);

            // The decoder is configured without a Surface, so PCM arrives in ByteBuffers and is copied
            // out per buffer.
            dec = MediaCodec.createDecoderByType(mime);
            dec.configure(inFormat, null, null, 0);
            dec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputEnded = false, outputEnded = false;
            int idle = 0;
            // The loop ends on the decoder's end-of-stream flag. It also ends after 500 consecutive 10
            // ms empty polls once input has ended, about five seconds, so a decoder that never flags
            // end of stream cannot hold the export forever.
            while (!outputEnded && idle < 500) {
                if (!inputEnded) {
                    int idx = dec.dequeueInputBuffer(10_000);
                    if (idx >= 0) {
                        ByteBuffer in = dec.getInputBuffer(idx);
                        int n = ex.readSampleData(in, 0);
                        long pts = ex.getSampleTime();
                        // Input stops one second past the target length. For a 10 s clip, samples with
                        // pts above 11_000_000 µs are not decoded, which bounds memory for long songs
                        // while leaving headroom for fitToDuration.
                        boolean pastEnd = !inputEnded && pts > outDurationUs + 1_000_000L;
                        if (n < 0 || pastEnd) {
                            // End of stream is sent either at the real end of the file, when
                            // readSampleData returns negative, or at the cutoff.
                            dec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            dec.queueInputBuffer(idx, 0, n, pts, 0);
                            ex.advance();
                        }
                    }
                }
                int oi = dec.dequeueOutputBuffer(info, 10_000);
                // An output format change replaces rate and channel count, since the decoder's actual
                // PCM layout is what the bytes follow.
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = dec.getOutputFormat();
                    sampleRate = integerOr(of, MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                    channels = integerOr(of, MediaFormat.KEY_CHANNEL_COUNT, channels);
                } else if (oi >= 0) {
                    ByteBuffer outBuf = dec.getOutputBuffer(oi);
                    if (outBuf != null && info.size > 0) {
                        // Bytes are copied from info.offset for info.size, so only the valid region of
                        // the buffer is kept.
                        byte[] chunk = new byte[info.size];
                        ((Buffer) outBuf).position(info.offset);
                        outBuf.get(chunk);
                        raw.write(chunk);
                    }
                    dec.releaseOutputBuffer(oi, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputEnded = true;
                    // Any real output buffer resets the idle counter.
                    idle = 0;
                } else if (inputEnded && oi == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    idle++;
                }
            }
        } finally {
            // Stop and release are guarded separately, so a failure in one still lets the other and
            // the extractor cleanup run.
            if (dec != null) { try { dec.stop(); } catch (Exception ignored) {} try { dec.release(); } catch (Exception ignored) {} }
            ex.release();
            if (extractorTemp != null) extractorTemp.delete();
        }
        byte[] bytes = raw.toByteArray();
        // Raw bytes are read as little-endian 16-bit samples interleaved by channel; an odd
        // trailing byte is dropped by asShortBuffer.
        ShortBuffer sb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] pcm = new short[sb.remaining()];
        sb.get(pcm);
        // Channels are clamped to at least 1, so fitToDuration never divides by zero.
        return new Decoded(pcm, sampleRate, Math.max(1, channels));
    }

    /**
     * 把源音频重采样为 44.1kHz 立体声，并精确适配到给定的输出时长。
     */
    private static short[] fitToDuration(Decoded decoded, long durationMillis) {
        // Linear resampling: output frame i reads source position i × sourceRate / 44100 and
        // blends the two neighbouring source frames by the fractional part.
        short[] in = decoded.pcm;
        int sampleRate = decoded.sampleRate > 0 ? decoded.sampleRate : SAMPLE_RATE;
        int channels = decoded.channels > 0 ? decoded.channels : 1;
        // Fewer samples than one frame means nothing usable was decoded; null sends prepare to the
        // silence path.
        if (in.length < channels) return null;

        int inFrames = in.length / channels;
        // 44100 × durationMillis / 1000, so 2000 ms gives 88200 output frames.
        int outFrames = (int) (((long) SAMPLE_RATE * durationMillis) / 1000L);
        if (outFrames <= 0 || inFrames <= 0) return null;

        short[] out = new short[outFrames * CHANNELS];
        // A 48000 Hz source gives step ≈ 1.0884. Output frame 10 lands at 10.884, blending source
        // frames 10 and 11 with weight 0.884 on frame 11.
        double step = (double) sampleRate / SAMPLE_RATE;
        for (int i = 0; i < outFrames; i++) {
            double pos = i * step;
            int i0 = (int) Math.floor(pos);
            double frac = pos - i0;
            // 超出源音频时长的部分循环取，保证音频在整个画面里一直有声（不会提前没声）。
            int f0w = i0 % inFrames;
            // Both indices wrap modulo inFrames. With 1000 source frames, position 1000 reads
            // frame 0, so the source loops, and frame 999 blends toward frame 0 at the seam.
            int f1w = (i0 + 1) % inFrames;
            for (int c = 0; c < CHANNELS; c++) {
                // Mono sources feed both output channels from channel 0; sources with more than
                // two channels contribute only their first two.
                int sc = Math.min(c, channels - 1);
                double a = in[f0w * channels + sc];
                double b = in[f1w * channels + sc];
                int v = (int) (a + (b - a) * frac);
                // Clamped to the 16-bit range before narrowing.
                out[i * CHANNELS + c] = (short) Math.max(-32768, Math.min(32767, v));
            }
        }
        return out;
    }

    /**
     * 峰值归一：峰值低于 23000 时把整条音频放大到该基准。只放大、不压缩（无动态处理），
     * 增益封顶避免底噪被拉得过高。整条用一个固定增益，不会像动态压缩那样改变音色。
     */
    private static void normalize(short[] pcm) {
        // peak starts at 1, so the gain division never divides by zero, even for all-zero PCM.
        int peak = 1;
        for (short value : pcm) {
            int a = Math.abs(value);
            if (a > peak) peak = a;
        }
        if (peak >= 23000) return;
        // Peak 11500 gives gain 2.0. Peak 5000 would give 4.6 and is capped to 4.0, so near-silent
        // audio is raised at most fourfold.
        float gain = 23000f / peak;
        if (gain > 4.0f) gain = 4.0f; // 最多 +12 dB，防止把底噪放大
        for (int i = 0; i < pcm.length; i++) {
            // Since gain never exceeds 23000 / peak, products stay within ±23000; the clamp bounds
            // the narrowing either way.
            int v = (int) (pcm[i] * gain);
            pcm[i] = (short) Math.max(-32768, Math.min(32767, v));
        }
    }

    /**
     * Returns the fallback when the key is absent or getInteger throws, such as when the value is
     * stored as another type.
     */
    private static int integerOr(MediaFormat format, String key, int fallback) {
        try {
            return format.containsKey(key) ? format.getInteger(key) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Feeds the PCM in 1024-frame chunks with timestamps derived from the frame offset, then sends
     * a separate empty end-of-stream buffer. It collects compressed output until the encoder flags
     * end of stream or stays silent too long.
     */
    private static Bundle encodeAac(short[] pcm) throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        // 1024 stereo frames of 16-bit samples are 4096 bytes per input buffer, within the 16 KiB
        // requested here.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);

        MediaCodec enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        enc.start();

        List<VideoEncoder.Sample> outSamples = new ArrayList<>();
        MediaFormat outFormat = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int frameOffset = 0;
        int totalFrames = pcm.length / CHANNELS;
        // Empty PCM skips data input, and the loop goes straight to sending end of stream.
        boolean inputEnded = totalFrames <= 0;
        boolean eosSent = false;
        int idle = 0;
        // Released in finally, so a codec call that throws in the loop does not leave the encoder
        // behind.
        try {
            while (true) {
                if (!inputEnded) {
                    int idx = enc.dequeueInputBuffer(10_000);
                    if (idx >= 0) {
                        // The last chunk may be shorter: 2500 frames go in as 1024, 1024 and 452.
                        int chunkFrames = Math.min(1024, totalFrames - frameOffset);
                        ByteBuffer in = enc.getInputBuffer(idx);
                        if (in != null) {
                            ((Buffer) in).clear();
                            for (int s = 0; s < chunkFrames * CHANNELS; s++) {
                                in.putShort(pcm[frameOffset * CHANNELS + s]);
                            }
                            // pts comes from the frame count. Offset 1024 gives 1024 × 1_000_000 /
                            // 44100 = 23219 µs after integer division.
                            long pts = (long) frameOffset * 1_000_000L / SAMPLE_RATE;
                            enc.queueInputBuffer(idx, 0, chunkFrames * CHANNELS * 2, pts, 0);
                            frameOffset += chunkFrames;
                            if (frameOffset >= totalFrames) inputEnded = true;
                        }
                    }
                } else if (!eosSent) {
                    int idx = -1;
                    // Up to 100 tries of 10 ms each for a free input buffer; if none comes, the outer
                    // loop retries while still draining output.
                    for (int i = 0; i < 100 && idx < 0; i++) {
                        idx = enc.dequeueInputBuffer(10_000);
                    }
                    if (idx >= 0) {
                        enc.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eosSent = true;
                    }
                }
                int index = enc.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outFormat = enc.getOutputFormat();
                } else if (index >= 0) {
                    ByteBuffer outBuf = enc.getOutputBuffer(index);
                    // Output is kept only after the format has been seen, so every stored sample goes
                    // with the format returned in the Bundle.
                    if (outBuf != null && info.size > 0 && outFormat != null) {
                        byte[] bytes = new byte[info.size];
                        ((Buffer) outBuf).position(info.offset);
                        outBuf.get(bytes);
                        outSamples.add(new VideoEncoder.Sample(bytes, info.presentationTimeUs, info.flags));
                    }
                    enc.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && inputEnded && ++idle > 400) {
                    break;
                }
            }
            enc.stop();
        } finally {
            enc.release();
        }
        // Null makes prepare fall back; a format without samples counts as failure too.
        if (outFormat == null || outSamples.isEmpty()) return null;
        return new Bundle(outFormat, outSamples, null);
    }
}
