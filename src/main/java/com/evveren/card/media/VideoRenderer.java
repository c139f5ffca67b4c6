/*
 * Turns a list of photos, greeting text and optional music into a 1080×1920 MP4 greeting video.
 * render sums the intro segments, cake ceremony, one slot per photo and the ending card into a
 * total length. It then draws each frame with Canvas onto the encoder's input Surface, paced by
 * wall clock, and drains encoded output into a MediaMuxer. drawFrame chooses the scene from the
 * frame time, and the scene helpers share the static TP paint and the easing helpers. Audio
 * samples are written after the video, and the finished file's duration is read back as a check.
 */
package com.evveren.card.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Surface;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 逐帧视频渲染器。
 *
 * 把多张照片 + 祝福文案 + 可选配乐合成为一段视频。时间轴：
 *   [片头：Hi <name> · 祝你 · 生日快乐 · Happy Birthday · 3·2·1]
 *   [蛋糕仪式：Happy Birthday 标题 + 蛋糕逐层出现 → 插蜡烛 → 点亮]
 *   [回忆：每张照片 3.5s，淡入淡出 + 上浮 + 说明文案]
 *   [结尾祝福卡片]
 *
 * 实现要点：
 * - 每帧用 Canvas 画到编码器的输入 Surface 上，再交给编码器编码。
 * - 按墙钟以 FPS 节奏逐帧渲染。
 */
public final class VideoRenderer {

    /**
     * Used both to configure the encoder and for layout, and many draw calls use literals such as
     * 540 for the horizontal centre, so changing WIDTH or HEIGHT alone would shift those scenes.
     */
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;
    public static final int FPS = 30;

    /**
     * Scene lengths in seconds; with the seven intro segments (11.2 s plus 0.4 s hold) and four
     * photos the total is 11.6 + 8 + 14 + 3.5 = 37.1 s, or 1113 frames.
     */
    private static final float IMAGE_SEC = 3.5f;
    private static final float END_SEC = 3.5f;
    private static final float FADE_SEC = 0.5f;
    private static final int CAKE_SEC = 8;

    private static final int CARD_BG = 0xF2FDF6F0;           // 祝福卡片底色（近白）
    private static final int CARD_TEXT = 0xFF5A4638;         // 祝福卡片文字色

    /**
     * Filled by the caller before render; images and captions are matched by index, and a photo
     * past the end of captions gets no caption.
     */
    public static final class Config {
        public String name = "";
        public String birthday = "";
        public String sender = "";
        public String blessing = "";
        public int themeColor = 0xFFEE9CA7;
        public int themeSecondary = 0xFFFFDDE1;
        /** 每张照片的说明文案（按顺序，无则空串）。 */
        public final List<String> captions = new ArrayList<>();
        /** 按顺序排列的解码好的位图。 */
        public final List<Bitmap> images = new ArrayList<>();
        /** 可选配乐来源；非空时合成进视频。 */
        public String audioSource;
    }

    /**
     * Polled once per frame: cancelled() returning true makes render throw, and onProgress fires
     * only when the integer percent changes, so it reports 0 to 99 during the frame loop.
     */
    public interface Progress {
        /** @param percent 进度百分比 */
        void onProgress(int percent);
        boolean cancelled();
    }

    /**
     * durationMs is the length read back from the written file, not the planned totalSec.
     */
    public static final class Result {
        public final File file;
        public final long durationMs;
        /** 配乐处理的提示信息，可为 null。 */
        public final String audioNote;

        Result(File file, long durationMs, String audioNote) {
            this.file = file;
            this.durationMs = durationMs;
            this.audioNote = audioNote;
        }
    }

    private VideoRenderer() {
    }

    /**
     * Requires at least one image; any failure in encoding or muxing propagates after the encoder
     * and muxer are released, and the output file is then checked by reading its duration back.
     */
    public static Result render(Context ctx, Config cfg, File outFile, Progress progress) throws Exception {
        if (cfg.images.isEmpty()) {
            throw new IllegalArgumentException("请至少选择一张图片");
        }

        final int n = cfg.images.size();
        final List<Segment> segments = buildIntro(cfg.name);
        float introDur = 0f;
        for (Segment s : segments) introDur += s.dur;
        // The extra 0.4 s is covered by drawIntro's fall-through, which keeps the last countdown
        // digit fully drawn after its segment ends.
        introDur += 0.4f;                                  // 最后一个数字停留
        final float totalSec = introDur + CAKE_SEC + n * IMAGE_SEC + END_SEC;
        // Truncates, so a total of 37.1 s gives 1113 frames and the final fraction of a frame is
        // dropped.
        final int totalFrames = (int) (totalSec * FPS);

        // 配乐轨道
        AudioTrackMuxer.Bundle audio = null;
        if (cfg.audioSource != null && !cfg.audioSource.isEmpty()) {
            // The target duration is passed in microseconds so the audio can be prepared to match
            // the video length.
            audio = AudioTrackMuxer.prepare(ctx, cfg.audioSource, (long) (totalSec * 1_000_000L));
        }

        MediaMuxer muxer = new MediaMuxer(outFile.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        VideoEncoder enc = new VideoEncoder();
        try {
            enc.prepare(WIDTH, HEIGHT, FPS, 24_000_000);
            enc.enableCfr();

            // 音轨先 addTrack，视频轨在编码格式就绪后于循环中 addTrack。
            int audioTrack = -1;
            // MediaMuxer accepts tracks only before start(), so the audio track is added up front
            // while the video track waits for the encoder's output format.
            if (audio != null && audio.format != null) {
                audioTrack = muxer.addTrack(audio.format);
            }

            boolean muxerStarted = false;
            int lastProgress = -1;

            // 按墙钟节奏渲染：第 i 帧在 t0 + i/FPS 时刻出现，提前则等待。
            long t0 = -1L;
            for (int i = 0; i < totalFrames; i++) {
                if (progress != null && progress.cancelled()) {
                    throw new IllegalStateException("已取消");
                }
                // The clock starts on the first frame, so encoder setup time does not count
                // against the schedule.
                if (t0 < 0) t0 = System.nanoTime();
                // Frame i is due i/FPS seconds after t0; frame 45, for example, is due 1.5 s in.
                long due = t0 + (long) (i * 1e9 / FPS);
                long sleepNs = due - System.nanoTime();
                if (sleepNs > 0) {
                    try {
                        // Splits the wait into milliseconds plus leftover nanoseconds; 12,345,678
                        // ns becomes 12 ms and 345,678 ns.
                        Thread.sleep(sleepNs / 1_000_000, (int) (sleepNs % 1_000_000));
                    } catch (InterruptedException ignored) {
                    }
                }

                // Locking, drawing and then unlocking-and-posting hands one complete frame to the
                // encoder's input surface.
                Surface surface = enc.surface();
                Canvas canvas = lockCanvas(surface);
                if (canvas == null) {
                    throw new IllegalStateException("编码画面不可用");
                }
                // Frame time comes from the frame index, not the clock, so animation timing in the
                // output is exact even if rendering runs late.
                float t = i / (float) FPS;
                drawFrame(canvas, cfg, n, t, totalSec, segments, introDur);
                unlockCanvas(surface, canvas);

                // The muxer is passed only after it has started; before that, null is passed.
                enc.drain(muxerStarted ? muxer : null, false);
                // Runs once: the first time the encoder reports its output format, the video track
                // is added and the muxer is started.
                if (enc.formatReady() && !muxerStarted) {
                    enc.trackIndex = muxer.addTrack(enc.trackFormat());
                    muxer.start();
                    muxerStarted = true;
                }
                if (progress != null) {
                    // Uses long arithmetic to avoid overflow; frame 556 of 1113 reports 49.
                    int pct = (int) (i * 100L / totalFrames);
                    if (pct != lastProgress) {
                        lastProgress = pct;
                        progress.onProgress(pct);
                    }
                }
            }

            // If the format never appeared during the loop, an end-of-stream drain is tried; with
            // still no format there is no video track to write, so render fails.
            if (!enc.formatReady()) {
                enc.drain(null, true);
                if (!enc.formatReady()) {
                    throw new IllegalStateException("编码器未产出视频轨");
                }
            }
            // Covers the case where the format became ready only in the drain above.
            if (!muxerStarted) {
                enc.trackIndex = muxer.addTrack(enc.trackFormat());
                muxer.start();
            }
            // 再排空一次把 EOS 帧写入
            enc.drain(muxer, true);

            // 音轨样本一次性写入
            if (audio != null && audio.format != null && audioTrack >= 0) {
                // Each stored audio sample is copied into a direct buffer; flip sets position 0
                // and limit to the sample length, and the sample keeps its own timestamp and
                // flags.
                for (VideoEncoder.Sample s : audio.samples) {
                    ByteBuffer buf = ByteBuffer.allocateDirect(s.data.length);
                    buf.put(s.data);
                    buf.flip();
                    MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                    bi.set(0, s.data.length, s.ptsUs, s.flags);
                    muxer.writeSampleData(audioTrack, buf, bi);
                }
            }

            // stop() finishes the MP4 container; the file is not expected to be readable as a
            // complete video before this.
            muxer.stop();
        } finally {
            // The encoder and muxer are always released; an exception from muxer.release is
            // swallowed so that an earlier exception from the try block is the one that
            // propagates.
            enc.release();
            try {
                muxer.release();
            } catch (Exception ignored) {
            }
        }

        // 自验证：读回时长
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        // Reads the duration back from the finished file; a missing value counts as 0, and
        // anything under 500 ms is treated as a failed render.
        try {
            r.setDataSource(outFile.getAbsolutePath());
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long ms = d != null ? Long.parseLong(d) : 0;
            if (ms < 500) throw new IllegalStateException("视频时长异常：" + ms + "ms");
            return new Result(outFile, ms, audio == null ? null : audio.error);
        } finally {
            r.release();
        }
    }

    /**
     * Tries a hardware canvas first and falls back to a software canvas; null means neither
     * worked, and render then aborts.
     */
    private static Canvas lockCanvas(Surface s) {
        try {
            return s.lockHardwareCanvas();
        } catch (Exception e) {
            try {
                return s.lockCanvas(null);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Exceptions from posting are ignored, so a frame that fails to post is skipped rather than
     * stopping the render.
     */
    private static void unlockCanvas(Surface s, Canvas c) {
        try {
            s.unlockCanvasAndPost(c);
        } catch (Exception ignored) {
        }
    }

    // ---- 场景编排 ----------------------------------------------------

    private static void drawFrame(Canvas c, Config cfg, int n, float t, float totalSec, List<Segment> segments, float introDur) {
        // Scene boundaries in seconds; with an intro of 11.6 s and four photos, the cake runs from
        // 11.6 to 19.6 and the ending starts at 33.6.
        float cakeStart = introDur;
        float cakeEnd = cakeStart + CAKE_SEC;
        float endStart = cakeEnd + n * IMAGE_SEC;

        if (t < introDur) {                                 // 片头
            drawBackdropToTop(c, cfg);
            drawParticles(c, t);
            drawIntro(c, cfg, t, segments);
        } else if (t < cakeEnd) {                         // 蛋糕仪式
            drawBackdrop(c, cfg);
            drawParticles(c, t);
            drawCakeScreen(c, cfg, t - cakeStart);
        } else if (t < endStart) {                        // 回忆
            drawBackdrop(c, cfg);
            float mt = t - cakeEnd;
            // At t = 25 with those numbers, mt = 5.4 gives photo 1 at 1.9 s into its slot, which
            // is past the fade-in, so alpha is 1.
            int idx = (int) (mt / IMAGE_SEC);
            float ip = mt - idx * IMAGE_SEC;
            float alpha = fadeInOut(ip, IMAGE_SEC, FADE_SEC);
            // The modulo keeps the index inside the image list.
            drawMemory(c, cfg, idx % cfg.images.size(), ip, alpha);
        } else {                                            // 结尾祝福卡片
            drawBackdrop(c, cfg);
            drawParticles(c, t);
            float alpha = fadeInOut(t - endStart, END_SEC, FADE_SEC);
            drawEnding(c, cfg, alpha);
        }
    }

    /** 渐变背景 + 细噪点纹理。 */
    private static void drawBackdrop(Canvas c, Config cfg) {
        // Diagonal gradient from the top-left corner in the theme colour to the bottom-right in
        // the secondary colour; a new Paint and shader are built every frame.
        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, 0, WIDTH, HEIGHT,
                cfg.themeColor, cfg.themeSecondary, Shader.TileMode.CLAMP));
        c.drawPaint(bg);
        drawDither(c);
    }

    /** 片头专用背景：主色在下、辅色在上的纵向渐变 + 噪点纹理。 */
    private static void drawBackdropToTop(Canvas c, Config cfg) {
        // Runs from the bottom edge in the theme colour to the top edge in the secondary colour.
        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, HEIGHT, 0, 0,
                cfg.themeColor, cfg.themeSecondary, Shader.TileMode.CLAMP));
        c.drawPaint(bg);
        drawDither(c);
    }

    /** 噪点纹理；PAINT 为 null 则跳过。 */
    private static void drawDither(Canvas c) {
        // The first read of Dither.PAINT triggers the holder class's initialisation, so the noise
        // tile is built lazily and only once.
        Paint dp = Dither.PAINT;
        if (dp != null) c.drawRect(0, 0, WIDTH, HEIGHT, dp);
    }

    /** 自下而上飘升、旋转的白色方块（lx、size、dur、del、op）。 */
    private static void drawParticles(Canvas c, float t) {
        // The five arrays describe one particle per index (x as a fraction of width, size, cycle
        // seconds, start delay, opacity) and must stay the same length as lx.
        final float[] lx = {0.10f, 0.20f, 0.25f, 0.40f, 0.70f, 0.80f, 0.32f, 0.55f, 0.25f, 0.90f};
        final float[] sz = {40, 80, 40, 60, 40, 120, 160, 20, 10, 160};
        final float[] dur = {20, 17, 20, 22, 20, 20, 20, 40, 40, 20};
        final float[] del = {0, 2, 4, 0, 0, 3, 7, 15, 2, 11};
        final float[] op  = {.15f, .15f, .15f, .25f, .15f, .2f, .15f, .15f, .3f, .15f};
        Paint p = new Paint();
        p.setColor(0xFFFFFFFF);
        for (int pi = 0; pi < lx.length; pi++) {
            if (t < del[pi]) continue;
            // After its delay each particle loops with its own period; prog runs from 0 to 1
            // within one cycle.
            float prog = ((t - del[pi]) % dur[pi]) / dur[pi];
            // Moves from 2080 (below the frame) up to -160; at prog 0.5 the particle is at y =
            // 960.
            float y = 2080f - 2240f * prog;
            // Sways by up to 30 px either side, with a per-particle phase so particles do not move
            // in step.
            float x = lx[pi] * WIDTH + (float) Math.sin(6.28f * prog + pi * 1.3f) * 30f;
            if (y < -180f) continue;
            float a = op[pi];
            // Fades out over the last 15% of each cycle; at prog 0.925 the opacity is halved.
            if (prog > 0.85f) a *= (1f - prog) / 0.15f;
            p.setAlpha((int) (255 * a));
            c.save();
            c.translate(x, y);
            c.rotate(prog * 360f + pi * 20f);
            float sH = sz[pi];
            c.drawRect(-sH / 2f, -sH / 2f, sH / 2f, sH / 2f, p);
            c.restore();
        }
    }

    /**
     * Fractional part via floor, so negative input also gives a value in [0, 1); for example -0.3
     * gives 0.7.
     */
    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    // ---- 片头：文字点阵粒子 ------------------------------------------

    private static final class Segment {
        /**
         * dots hold positions in the text bitmap's own coordinates plus a start delay; bw and bh
         * are that bitmap's size, used to centre it, and dotR is the base dot radius.
         */
        final String text;
        final float dur;
        final List<float[]> dots;   // {x, y, delay}
        final int bw;
        final int bh;
        final float dotR;

        Segment(String text, float size, float dur) {
            this.text = text;
            this.dur = dur;
            // 文字测量宽度超过 1000px 则等比缩小字号
            Paint probe = new Paint(Paint.ANTI_ALIAS_FLAG);
            probe.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            probe.setTextSize(size);
            // Measured width plus 0.4 × size of padding, matching the bitmap width in
            // sampleTextDots; a width of 1250 shrinks the font size to 80%.
            float w = probe.measureText(text) + size * 0.4f;
            float effSize = size;
            if (w > 1000) effSize = size * (1000f / w);
            int[] dim = new int[2];
            this.dots = sampleTextDots(text, effSize, dim);
            this.bw = dim[0];
            this.bh = dim[1];
            // Mirrors the sampling step in sampleTextDots so the dots grow with their spacing; at
            // size 360 the step is about 25.7 and dotR about 15.9.
            float sampleStep = Math.max(8f, effSize / 14f);
            this.dotR = Math.max(7.5f, sampleStep * 0.62f);
        }
    }

    private static List<Segment> buildIntro(String name) {
        List<Segment> s = new ArrayList<>();
        // A null or blank name falls back to the default greeting name, and spaces around the name
        // are trimmed.
        String who = (name == null || name.trim().isEmpty()) ? "宝宝" : name.trim();
        s.add(new Segment("Hi " + who, 150, 1.7f));
        s.add(new Segment("祝你", 260, 1.7f));
        s.add(new Segment("生日快乐", 250, 1.7f));
        s.add(new Segment("Happy Birthday", 140, 1.9f));
        s.add(new Segment("3", 360, 1.4f));
        s.add(new Segment("2", 360, 1.4f));
        s.add(new Segment("1", 360, 1.4f));
        return s;
    }

    /** 把文字栅格化并按步长采样出不透明像素点（同时返回包围盒尺寸），用于片头粒子文字动画。 */
    public static List<float[]> sampleTextDots(String text, float size, int[] outDim) {
        // Draws black, centred text with its baseline at 1.2 × size in a bitmap 1.6 × size tall,
        // then keeps every step-th pixel whose alpha is over 60. At size 360 the bitmap is 576 px
        // tall and the step is 25. outDim is written only if sampling finishes; on an exception
        // the dots gathered so far are returned.
        List<float[]> dots = new ArrayList<>();
        try {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFF000000);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            p.setTextSize(size);
            float textW = p.measureText(text);
            int w = (int) Math.max(120f, textW + size * 0.4f);
            int h = (int) (size * 1.6f);
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            cv.drawText(text, w / 2f, size * 1.2f, p);
            int step = Math.max(8, (int) (size / 14f));
            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    int pix = bmp.getPixel(x, y);
                    if (Color.alpha(pix) > 60) {
                        // The third value is a start delay spread by position over [0, 0.35); at x
                        // = 100, y = 50 it is frac(1.65) × 0.35 ≈ 0.23, which is above
                        // drawSegment's 0.22 cutoff, so that dot appears only in the fill phase.
                        dots.add(new float[]{x, y, frac(x * 0.013f + y * 0.007f) * 0.35f});
                    }
                }
            }
            outDim[0] = w;
            outDim[1] = h;
            bmp.recycle();
        } catch (Exception ignored) {
        }
        return dots;
    }

    private static void drawIntro(Canvas c, Config cfg, float t, List<Segment> segments) {
        // Walks the cumulative segment durations (1.7, 3.4, 5.1, 7.0, 8.4, 9.8, 11.2), so t = 10.0
        // draws the last digit 0.2 s into its segment.
        float acc = 0;
        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            if (t < acc + seg.dur) {
                drawSegment(c, seg, t - acc, i == segments.size() - 1);
                return;
            }
            acc += seg.dur;
        }
        // Reached only during the 0.4 s hold after all segments, and draws the last segment in its
        // final, unfaded state.
        drawSegment(c, segments.get(segments.size() - 1), segments.get(segments.size() - 1).dur, true);
    }

    /**
     * p is the fraction of the segment elapsed. Below 0.35 a first wave of dots grows in by delay.
     * From 0.35 every dot is drawn, fading in over the next 0.45 while the radius rises from 0.55
     * to 0.8 of dotR with a glow. Segments other than the last fade out over the final 20%; at p =
     * 0.9 fade is 0.5.
     */
    private static void drawSegment(Canvas c, Segment seg, float t, boolean isLast) {
        if (seg.dots.isEmpty()) return;
        float p = t / seg.dur;
        float inDur = 0.35f, fillDur = 0.45f;
        float fade = (p > 0.8f && !isLast)
                ? Math.max(0, (1 - p) / 0.2f) : 1f;

        Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
        dp.setColor(0xFFFFFFFF);
        float cx = WIDTH / 2f, cy = 880f;
        float baseR = seg.dotR;
        float offX = cx - seg.bw / 2f, offY = cy - seg.bh / 2f;

        if (p >= inDur) {
            float fp = Math.min(1f, (p - inDur) / fillDur);
            fp = easeOut(fp);
            float r = baseR * (0.55f + 0.25f * fp);
            dp.setShadowLayer(r * 0.35f, 0, 0, 0xFFFFFFFF);
            for (float[] d : seg.dots) {
                float x = d[0] + offX, y = d[1] + offY;
                dp.setAlpha((int) (255 * fp * fade));
                c.drawCircle(x, y, r, dp);
            }
        } else {
            float drawProg = Math.min(1f, p / inDur);
            dp.setShadowLayer(0, 0, 0, 0);
            float r = baseR * 0.55f;
            for (float[] d : seg.dots) {
                // Dots with a delay over 0.22 wait for the fill phase, so the first wave shows
                // only part of the dots.
                if (d[2] > 0.22f) continue;
                // Each dot's own progress starts at its delay; with delay 0.1 at p = 0.175,
                // drawProg is 0.5, k = 0.4 / 0.9 ≈ 0.44, and easeOut gives about 0.69. The 1e-4
                // keeps the divisor from reaching zero.
                float k = Math.min(1f, Math.max(0, (drawProg - d[2]) / (1f - d[2] + 1e-4f)));
                if (k <= 0) continue;
                k = easeOut(k);
                dp.setAlpha((int) (255 * k * fade));
                float x = d[0] + offX, y = d[1] + offY;
                c.drawCircle(x, y, r * k, dp);
            }
        }
    }

    // ---- 蛋糕仪式：Happy Birthday 标题 + 蛋糕 + 蜡烛点亮 -------------

    private static final TextPaint TP = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * ct is seconds since the cake scene began; the title fades in through a layer alpha over 0.6
     * s, so at ct = 0.3 easeOut(0.5) = 0.75 gives alpha 191.
     */
    private static void drawCakeScreen(Canvas c, Config cfg, float ct) {
        float ta = easeOut(clamp01(ct / 0.6f));
        if (ta > 0) {
            int sc = c.saveLayerAlpha(0, 0, WIDTH, HEIGHT, (int) (255 * ta), Canvas.ALL_SAVE_FLAG);
            // TP is shared with drawMemory, drawEnding and captionLayout and keeps its state
            // between calls, so every property is set here and the shadow is cleared afterwards.
            TP.setColor(0xFFFFFFFF);
            TP.setTextAlign(Paint.Align.CENTER);
            TP.setShadowLayer(14f, 4f, 4f, 0xCC000000);
            TP.setTextSize(84f);
            TP.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
            c.drawText("Happy Birthday", 540, 520, TP);
            TP.setShadowLayer(0, 0, 0, 0);
            c.restoreToCount(sc);
        }
        drawCake(c, cfg, ct);
    }

    /**
     * One entry per tier from bottom to top; CAKE_W values are half-widths, since tiers are drawn
     * from 540 - w to 540 + w.
     */
    private static final int[] CAKE_W = {430, 330, 245};
    private static final int[] CAKE_H = {170, 160, 150};
    private static final int[] CAKE_BODY = {0xFFFFD6BE, 0xFFFFE4D2, 0xFFFFF2E6};
    private static final int[] CAKE_CREAM = {0xFFFFECDC, 0xFFFFF5EA, 0xFFFFFBF5};

    private static void drawCake(Canvas c, Config cfg, float ct) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A ±5 px bob is added to every cake, plate and candle coordinate so the whole cake floats
        // together.
        float bob = (float) Math.sin(ct * 1.6f) * 5f;
        float plateAlpha = easeOut(clamp01(ct / 0.4f));
        if (plateAlpha > 0) {
            p.setColor(0xFFC4D0DC);
            p.setAlpha((int) (255 * plateAlpha));
            c.drawOval(new RectF(540 - 430, 1512 + bob, 540 + 430, 1572 + bob), p);
            p.setColor(0xFFEAF1F8);
            p.setAlpha((int) (255 * plateAlpha));
            c.drawOval(new RectF(540 - 390, 1518 + bob, 540 + 390, 1562 + bob), p);
            p.setAlpha(255);
        }
        float baseY = 1506;
        float topOfCakeY = baseY;
        for (int i = 0; i < 3; i++) {
            // Tiers start 0.45 s apart and each takes 0.8 s; easeOutBack(0) is 0, so the break
            // stops at the first tier not yet started, and later tiers start later still.
            float tt = clamp01((ct - i * 0.45f) / 0.8f);
            float dz = easeOutBack(tt);
            if (dz <= 0) break;
            float bw = CAKE_W[i], bh = CAKE_H[i];
            float yTop = baseY - bh;
            topOfCakeY = yTop;
            // Each tier rises from 150 px lower into place; easeOutBack briefly goes above 1,
            // which lifts the tier slightly past its rest position before it settles.
            float dropY = (1 - dz) * 150f;
            float rt = yTop + dropY + bob, rb = baseY + dropY + bob;
            RectF br = new RectF(540 - bw, rt, 540 + bw, rb);
            p.setColor(CAKE_BODY[i]);
            c.drawRoundRect(br, 22, 22, p);
            p.setColor(CAKE_CREAM[i]);
            c.drawRoundRect(new RectF(br.left, rt, br.right, rt + 26), 13, 13, p);
            // Cream drips every 30 px along the bottom edge of the 26 px frosting band.
            for (float bx = br.left + 16; bx < br.right - 12; bx += 30) {
                c.drawCircle(bx + 15, rt + 26, 13, p);
            }
            p.setColor(0x24783C1E);
            c.drawRect(br.left + 12, rb - 12, br.right - 12, rb - 6, p);
            p.setColor(cfg.themeColor);
            for (float bx = br.left + 30; bx < br.right - 20; bx += 60) {
                c.drawCircle(bx, rt + 40, 7, p);
            }
            // The next tier's bottom sits 10 px above this tier's top; the tier tops settle at
            // 1336, 1166 and 1006.
            baseY = yTop - 10;
        }
        // The candle grows to 120 px tall starting at ct = 2.0, after all tiers have finished at
        // 1.7 s, and stands on the last tier's settled top rather than on its moving position.
        float candleT = clamp01((ct - 2.0f) / 0.7f);
        float candleIn = easeOutBack(candleT);
        if (candleIn > 0) {
            float cx = 540, candleW = 26, stick = 120;
            float candleBase = topOfCakeY + bob;
            float candleTop = candleBase - stick * candleIn;
            p.setColor(0xFFFFCA7A);
            c.drawRoundRect(new RectF(cx - candleW / 2, candleTop, cx + candleW / 2, candleBase), 8, 8, p);
            p.setColor(cfg.themeSecondary);
            c.drawRect(cx - candleW / 2, candleBase - 28, cx + candleW / 2, candleBase - 16, p);
            p.setColor(0xFF6E5237);
            c.drawRect(cx - 2, candleTop - 9, cx + 2, candleTop, p);
            // The flame lights from ct = 2.7 over 0.5 s; the remaining seconds of the 8 s scene
            // show only the bob and the flicker.
            float litT = clamp01((ct - 2.7f) / 0.5f);
            float lit = easeOut(litT);
            if (lit > 0) {
                float sway = (float) Math.sin(ct * 6f) * 6f;
                // Flame height varies between 0.88 and 1.12 times its size, and the horizontal
                // sway reaches 6 px; the glow, outer flame and inner core are drawn in that order,
                // back to front.
                float jitter = (float) Math.sin(ct * 11f) * 0.12f + 1f;
                float fx = cx + sway, fw = 20 * lit, fh = 66 * lit * jitter;
                float flameBase = candleTop - 9;
                p.setColor(0x46FFDC78);
                c.drawCircle(fx, flameBase - lit * 30, 46 * lit, p);
                p.setColor(0xD7FFA537);
                c.drawOval(new RectF(fx - fw, flameBase - fh, fx + fw, flameBase + 6), p);
                p.setColor(0xFFFFF1AA);
                c.drawOval(new RectF(fx - 9 * lit, flameBase - 32 * lit * jitter, fx + 9 * lit, flameBase + 2), p);
            }
        }
    }

    // ---- 回忆场景：Happy Birthday + 照片框 + 说明文案 -----------------

    private static void drawMemory(Canvas c, Config cfg, int idx, float ip, float alpha) {
        // A null or recycled bitmap is skipped, leaving only the backdrop for that slot.
        Bitmap bmp = cfg.images.get(idx);
        if (bmp == null || bmp.isRecycled()) return;
        // The whole scene, including the title and caption, is drawn into a layer whose alpha
        // follows the slot's fade in and fade out.
        int sc = c.saveLayerAlpha(0, 0, WIDTH, HEIGHT, (int) (255 * alpha), Canvas.ALL_SAVE_FLAG);
        float inP = Math.min(1f, ip / 0.6f);
        inP = easeOut(inP);
        // The content starts 90 px low and slides into place over the first 0.6 s of the slot.
        float offset = (1f - inP) * 90f;
        c.save();
        c.translate(0, offset);

        // 1. 说明文案排版（照片上方），无则不绘
        String caption = idx < cfg.captions.size() ? cfg.captions.get(idx) : "";
        StaticLayout cap = null;
        if (caption != null && !caption.trim().isEmpty()) {
            cap = captionLayout(caption, WIDTH - 200, 46f, 0xFFFFFFFF, true);
        }
        // The caption's height plus a 40 px gap pushes the photo down, so a longer caption makes
        // the photo smaller.
        int capH = cap != null ? cap.getHeight() + 40 : 0;
        float capY = 340;                                // Happy Birthday 标题下方
        float photoTop = capH + 380f;

        int frame = 34;
        float availW = WIDTH - 228;
        // Without a caption, photoTop is 380 and the space left is 852 × 1272; a 1000 × 1500 photo
        // then gets scale min(0.852, 0.848) = 0.848 and is drawn at 848 × 1272.
        float availH = HEIGHT - 200 - photoTop - frame * 2;
        float scale = Math.min(availW / bmp.getWidth(),
                availH / bmp.getHeight());
        // Caps enlargement at 2×, so small images are not blown up to fill the space.
        scale = Math.min(scale, 2.0f);
        int dw = Math.round(bmp.getWidth() * scale);
        int dh = Math.round(bmp.getHeight() * scale);

        // 2. Happy Birthday 标题
        TP.setColor(0xFFFFFFFF);
        TP.setTextAlign(Paint.Align.CENTER);
        TP.setShadowLayer(12f, 4f, 4f, 0xCC000000);
        TP.setTextSize(40f);
        TP.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
        c.drawText("Happy Birthday", WIDTH / 2f, 260, TP);
        TP.setShadowLayer(0, 0, 0, 0);

        // 说明文案
        if (cap != null) {
            c.save();
            c.translate(WIDTH / 2f - cap.getWidth() / 2f, capY);
            cap.draw(c);
            c.restore();
        }

        // 3. 照片框（白色卡片 + 阴影）
        int fy = (int) (photoTop + (HEIGHT - 200 - photoTop - (dh + frame * 2)) / 2f);
        int fx = (WIDTH - dw) / 2 - frame;

        RectF cardR = new RectF(fx, fy, fx + dw + frame * 2, fy + dh + frame * 2);
        Paint sh = new Paint(Paint.ANTI_ALIAS_FLAG);
        sh.setColor(0x2E000000);
        c.drawRoundRect(new RectF(cardR.left, cardR.top + 10, cardR.right, cardR.bottom + 10), 18, 18, sh);
        Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        card.setColor(0xFFFFFFFF);
        c.drawRoundRect(cardR, 18, 18, card);

        RectF photoR = new RectF(fx + frame, fy + frame, fx + frame + dw, fy + frame + dh);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        c.save();
        Path clip = new Path();
        clip.addRoundRect(photoR, 14, 14, Path.Direction.CW);
        c.clipPath(clip);
        // Translating and then pre-scaling draws the bitmap at the computed scale from the photo's
        // top-left corner, and the rounded clip trims its corners.
        Matrix mx = new Matrix();
        mx.setTranslate(photoR.left, photoR.top);
        mx.preScale(scale, scale);
        c.drawBitmap(bmp, mx, bp);
        // The three restores unwind, in order, the clip, the slide-in translate and the alpha
        // layer.
        c.restore();
        c.restore();
        c.restoreToCount(sc);
    }

    // ---- 结尾祝福卡片 ------------------------------------------------

    private static void drawEnding(Canvas c, Config cfg, float alpha) {
        // The ending card occupies 90 to 990 horizontally and 640 to 1760 vertically, and fades in
        // and out through the layer alpha.
        int sc = c.saveLayerAlpha(0, 0, WIDTH, HEIGHT, (int) (255 * alpha), Canvas.ALL_SAVE_FLAG);
        RectF card = new RectF(90, 640, WIDTH - 90, HEIGHT - 160);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(CARD_BG);
        c.drawRoundRect(card, 28, 28, p);
        // 顶部主题色条
        p.setColor(cfg.themeColor);
        // A 12 px rounded strip, with a plain rectangle over its lower half, gives the top bar
        // rounded top corners and a square bottom edge.
        c.drawRoundRect(new RectF(card.left, card.top, card.right, card.top + 12), 28, 28, p);
        c.drawRect(card.left, card.top + 6, card.right, card.top + 12, p);

        float pad = 80;
        float textTop = card.top + 90;
        // A null or blank blessing falls back to the default greeting text.
        String blessing = cfg.blessing != null && !cfg.blessing.trim().isEmpty()
                ? cfg.blessing : "生日快乐";
        StaticLayout lay = captionLayout(blessing, (int) (card.width() - pad * 2), 50f, CARD_TEXT, false);
        // Translates and then undoes the same offset by hand, instead of using save and restore.
        c.translate(card.centerX() - lay.getWidth() / 2f, textTop);
        lay.draw(c);
        c.translate(-(card.centerX() - lay.getWidth() / 2f), -textTop);

        // 波浪装饰
        float waveY = Math.min(HEIGHT - 360, textTop + lay.getHeight() + 110);
        Paint wp = new Paint(Paint.ANTI_ALIAS_FLAG);
        wp.setColor(cfg.themeColor);
        wp.setStyle(Paint.Style.STROKE);
        wp.setStrokeWidth(4f);
        wp.setStrokeCap(Paint.Cap.ROUND);
        Path wave = new Path();
        wave.moveTo(WIDTH / 2f - 140, waveY - 50);
        wave.quadTo(WIDTH / 2f - 70, waveY - 66, WIDTH / 2f, waveY - 50);
        wave.quadTo(WIDTH / 2f + 70, waveY - 34, WIDTH / 2f + 140, waveY - 50);
        c.drawPath(wave, wp);

        // 署名
        TP.setColor(CARD_TEXT);
        TP.setTextAlign(Paint.Align.CENTER);
        TP.setTextSize(42f);
        TP.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // The signature sits 60 px below the wave, with the sender inserted as given.
        c.drawText("—— 来自 " + cfg.sender + " 的祝福", WIDTH / 2f, waveY + 60, TP);
        c.restoreToCount(sc);
    }

    // ---- 共用：可换行 StaticLayout -----------------------------------

    private static StaticLayout captionLayout(String text, int w, float size, int color, boolean shadow) {
        // Copies the shared TP so its settings are not changed, then overrides size, colour,
        // typeface and alignment. Paint alignment is set to LEFT because the StaticLayout itself
        // centres each line. Without shadow the copy keeps TP's shadow, which the other draw
        // methods leave cleared. Lines wrap at width w, with 14 px of extra spacing between them.
        TextPaint tp = new TextPaint(TP);
        tp.setTextSize(size);
        tp.setColor(color);
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        if (shadow) tp.setShadowLayer(6f, 2f, 3f, 0x73000000);
        String t = text == null ? "" : text;
        return StaticLayout.Builder.obtain(t, 0, t.length(), tp, w)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(14f, 1f)
                .build();
    }

    // ---- 缓动 + 位图加载 ---------------------------------------------

    private static float easeOut(float k) {
        // Quadratic ease-out: 0.5 maps to 0.75, and 0 and 1 map to themselves.
        float u = 1f - k;
        return 1f - u * u;
    }

    private static float easeOutBack(float t) {
        // Ease-out with overshoot: it starts at 0, ends at 1 and passes above 1 in between, giving
        // about 1.088 at t = 0.5.
        float c1 = 1.70158f, c3 = c1 + 1f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Linear ramps at both ends of a slot; with a 3.5 s slot and a 0.5 s fade, ip 0.25 gives 0.5,
     * ip 3.3 gives 0.4, and the middle stays at 1.
     */
    private static float fadeInOut(float ip, float dur, float fade) {
        if (ip < fade) return ip / fade;
        if (ip > dur - fade) return Math.max(0, (dur - ip) / fade);
        return 1f;
    }

    /** 下采样解码，避免高分辨率照片 OOM。 */
    public static Bitmap decodeScaled(Context ctx, Uri uri, int maxDim) {
        // Decodes in two passes: the first reads only the dimensions, and the second decodes with
        // the largest power-of-two sample size that keeps both sides at or above maxDim. An exact
        // rescale then fits the longer side to maxDim. Any exception or undecodable stream returns
        // null.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // Each pass opens its own stream and closes it when the decode returns.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o); }
            int sample = 1;
            // A 4000 × 3000 image with maxDim 1440 stops at sample 2, because 4000 / 4 = 1000 is
            // below 1440; it decodes to 2000 × 1500 and is then scaled by 0.72 to 1440 × 1080.
            while (o.outWidth / (sample * 2) >= maxDim || o.outHeight / (sample * 2) >= maxDim) {
                sample *= 2;
            }
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap bmp;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in, null, o); }
            if (bmp == null) return null;
            float s = Math.min(1f, (float) maxDim / Math.max(bmp.getWidth(), bmp.getHeight()));
            if (s < 1f) {
                Bitmap sc = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * s), (int) (bmp.getHeight() * s), true);
                // createScaledBitmap can return the same object, so the source is recycled only
                // when a new bitmap came back.
                if (sc != bmp) bmp.recycle();
                bmp = sc;
            }
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    // 噪点纹理：128×128、固定种子生成的平铺 BitmapShader；构建失败则为 null，drawDither 跳过。
    private static final class Dither {
        /**
         * Built once, when the class is first used; a null value makes drawDither skip the noise
         * layer.
         */
        static final Paint PAINT = build();

        private static Paint build() {
            try {
                // Each pixel is black or white with an alpha between 7 and 13 out of 255. The
                // fixed seed gives the same pattern on every run, so the grain does not flicker
                // from frame to frame. REPEAT tiling covers the whole frame with the 128 px tile.
                final int size = 128;
                Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Random rnd = new Random(20261121L);
                int[] px = new int[size * size];
                for (int k = 0; k < px.length; k++) {
                    int a = 7 + rnd.nextInt(7); // 7..13
                    px[k] = rnd.nextBoolean() ? a << 24 : (a << 24) | 0xFFFFFF;
                }
                bmp.setPixels(px, 0, size, 0, 0, size, size);
                Paint p = new Paint();
                p.setShader(new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                return p;
            } catch (Throwable t) {
                return null;
            }
        }
    }

}
