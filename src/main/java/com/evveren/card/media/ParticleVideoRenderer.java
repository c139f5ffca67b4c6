/*
 * Renders a birthday greeting video one frame at a time. Each frame is painted with Android Canvas
 * drawing onto the encoder's input Surface, then encoded and written by MediaMuxer into an MP4,
 * with an optional pre-encoded audio track added after the video. render builds the timeline from
 * the intro text segments, the fixed cake and ending durations and the photo count, then calls
 * drawFrame for every frame. drawFrame paints the starfield and hands off by time to the intro
 * text, cake, photo or ending painter. Every animated value is a pure function of time and a
 * deterministic hash of an index, so no per-particle state is kept except the cached cake point
 * cloud.
 */
package com.evveren.card.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 粒子风生日视频渲染：逐帧绘制 1080x1920@30fps 画面并编码为 MP4，可附带音频轨。
 * 画面依次为文字粒子汇聚、点云蛋糕 + 烟花、照片逐张展示、落幕卡片。
 */
public final class ParticleVideoRenderer {

    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;
    /**
     * Frames per second; it sets the frame count and turns a frame index into seconds (frame 45 is
     * t = 1.5 s).
     */
    public static final int FPS = 30;
    /**
     * Horizontal centre, 540, used as the x of every centred element.
     */
    private static final float CX = WIDTH / 2f;

    /**
     * Callback used from the render thread: cancelled is checked once before each frame and makes
     * render throw, and onProgress receives whole percentages only when the value changes.
     */
    public interface Progress {
        void onProgress(int percent);
        boolean cancelled();
    }

    /**
     * Mutable input for render. images must hold at least one bitmap. captions are looked up by
     * the same index as images, and a missing or blank entry means no caption; hideCaption drops
     * them all. themeIndex picks a column in every palette array and is reset to 0 by render when
     * it is outside 0..THEME_COUNT-1.
     */
    public static final class Config {
        public final List<Bitmap> images = new ArrayList<>();
        public final List<String> captions = new ArrayList<>();
        public final List<Uri> imageUris = new ArrayList<>();
        public String nickname = "";
        public String birthday = "";
        public String blessing = "";
        public String sender = "";
        public int themeIndex = 0;
        /**
         * When null or empty, no audio track is prepared.
         */
        public String audioSource;
        public boolean hideCaption;
    }

    /**
     * durationMs is read back from the written file's metadata rather than taken from the planned
     * timeline; audioNote carries the audio bundle's error text, or null when no audio was
     * requested.
     */
    public static final class Result {
        public final File file;
        public final long durationMs;
        public final String audioNote; // nullable

        Result(File file, long durationMs, String audioNote) {
            this.file = file;
            this.durationMs = durationMs;
            this.audioNote = audioNote;
        }
    }

    /**
     * Display names, in the same order as the theme index used by every palette array below.
     */
    public static final String[] THEME_NAMES = {"金色蛋糕", "粉色草莓", "香槟金草莓", "蓝色水晶"};

    // 时间轴：开场倒数+粒子汇字 → 蛋糕(9s) → 照片逐张(3.6s/张) → 落幕卡片(5s)
    private static final float CAKE_SEC = 9f;
    /**
     * Each photo takes this many seconds, including the 0.45 s fade in and fade out applied by
     * drawFrame.
     */
    private static final float PHOTO_SEC = 3.6f;
    private static final float END_SEC = 5f;

    // ===== 主题色板 =====
    public static final int THEME_COUNT = 4;
    /**
     * All palette arrays are indexed by themeIndex and must each have THEME_COUNT entries; BG_DEEP
     * and BG_MID are the top and bottom colours of the background gradient.
     */
    static final int[] BG_DEEP = {Color.rgb(10, 10, 24), Color.rgb(28, 10, 17), Color.rgb(15, 9, 4), Color.rgb(5, 14, 32)};
    static final int[] BG_MID = {Color.rgb(26, 22, 46), Color.rgb(54, 20, 33), Color.rgb(42, 27, 12), Color.rgb(12, 30, 56)};
    public static final int[] ACCENT = {Color.rgb(255, 210, 119), Color.rgb(255, 158, 181), Color.rgb(243, 227, 184), Color.rgb(158, 217, 255)};
    public static final int[] ACCENT2 = {Color.rgb(255, 179, 71), Color.rgb(255, 199, 217), Color.rgb(232, 201, 143), Color.rgb(207, 239, 255)};
    static final int[] BEAM = {Color.rgb(255, 150, 110), Color.rgb(255, 120, 150), Color.rgb(255, 200, 120), Color.rgb(90, 200, 255)};
    // 蛋糕三层配色（每层的顶色 / 底色）
    static final int[][] TIER_TOP = {
            {Color.rgb(255, 232, 168), Color.rgb(255, 236, 176), Color.rgb(255, 240, 184)},
            {Color.rgb(255, 246, 240), Color.rgb(255, 238, 230), Color.rgb(255, 242, 235)},
            {Color.rgb(255, 238, 178), Color.rgb(255, 224, 140), Color.rgb(255, 232, 160)},
            {Color.rgb(235, 245, 255), Color.rgb(215, 232, 248), Color.rgb(225, 238, 252)}
    };
    /**
     * Indexed first by theme, then by tier from 0 (bottom) to 2 (top); the side rings blend from
     * this bottom colour up to the matching TIER_TOP colour.
     */
    static final int[][] TIER_BOT = {
            {Color.rgb(214, 188, 132), Color.rgb(218, 194, 140), Color.rgb(222, 200, 150)},
            {Color.rgb(214, 168, 178), Color.rgb(176, 132, 142), Color.rgb(195, 150, 160)},
            {Color.rgb(206, 162, 78), Color.rgb(172, 130, 56), Color.rgb(189, 146, 66)},
            {Color.rgb(120, 168, 205), Color.rgb(88, 132, 172), Color.rgb(104, 150, 188)}
    };
    /**
     * FROST tints the top-surface and rim points; BERRY colours berry points for every theme
     * except 0, which uses the gem colours instead.
     */
    static final int[] FROST = {Color.rgb(255, 243, 210), Color.rgb(255, 205, 218), Color.rgb(255, 247, 224), Color.rgb(214, 245, 255)};
    static final int[] BERRY = {Color.rgb(255, 200, 90), Color.rgb(226, 68, 92), Color.rgb(206, 40, 46), Color.rgb(0, 247, 255)};
    static final int GEM_PINK = 0xFFFF9999;
    static final int GEM_BLUE = 0xFFA0E6FF;
    /**
     * Firework burst colours; each burst picks one entry by hash, and its sparks mix that colour
     * with the accent and white.
     */
    private static final int[] FW_COLORS = {
            0xFFFF3C43, 0xFF15003E, 0xFF1E6487, 0xFFE62D42, 0xFFFF3C43, 0xFFFFFFFF,
            0xFFFF6E1B, 0xFF4EFF44, 0xFFFFD82D, 0xFF96E5FF, 0xFFF33FF5, 0xFF6EF56E
    };

    /**
     * No instances; everything is static.
     */
    private ParticleVideoRenderer() {
    }

    /** 在后台线程调用，成功返回视频文件，失败抛异常。 */
    public static Result render(Context ctx, Config cfg, File outFile, Progress progress) throws Exception {
        // A list with no photo is rejected before any file or encoder is touched.
        if (cfg.images.isEmpty()) throw new IllegalArgumentException("请至少选择一张照片");
        if (cfg.themeIndex < 0 || cfg.themeIndex >= THEME_COUNT) cfg.themeIndex = 0;

        int N = cfg.images.size();
        List<TextSeg> segs = buildIntro(cfg.nickname, cfg.birthday);
        // The 0.4 s is added on top of the summed segment durations, but drawFrame ends the text
        // at introDur - 0.4, so the cake phase gets that time and lasts 9.4 s. Example: digits
        // 0.95 × 3 plus 2.6 plus a 1.8 subtitle give 7.25, so introDur is 7.65; with three photos
        // the timeline is 7.65 + 9 + 10.8 + 5 = 32.45 s.
        float introDur = 0.4f;
        for (TextSeg s : segs) introDur += s.dur;
        float timeline = introDur + CAKE_SEC + N * PHOTO_SEC + END_SEC;
        // Truncation drops a fractional last frame, so 32.45 s gives about 973 frames.
        int totalFrames = (int) (timeline * FPS);

        // 准备音频轨（时长按视频时长）
        AudioTrackMuxer.Bundle audio = null;
        // The audio is prepared for the timeline length in microseconds so that it matches the
        // video.
        if (cfg.audioSource != null && !cfg.audioSource.isEmpty()) {
            audio = AudioTrackMuxer.prepare(ctx, cfg.audioSource, (long) (timeline * 1_000_000L));
        }

        // The muxer and encoder are released in the finally block whatever happens below;
        // muxer.stop is reached only on success.
        MediaMuxer muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        VideoEncoder enc = new VideoEncoder();
        // audioTrack stays -1 when there is no audio format, which skips the audio write after the
        // loop; baseNs -1 marks the pacing clock as not yet started.
        int audioTrack = -1;
        boolean started = false;
        long baseNs = -1L;
        int lastPct = -1;
        try {
            // Encoder bitrate is 24 Mbit/s.
            enc.prepare(WIDTH, HEIGHT, FPS, 24_000_000);
            // MediaMuxer needs every track added before start, so the audio track is registered
            // here, ahead of the video track, which is known only once the encoder reports its
            // output format.
            if (audio != null && audio.format != null) {
                audioTrack = muxer.addTrack(audio.format);
            }

            for (int f = 0; f < totalFrames; f++) {
                if (progress != null && progress.cancelled()) throw new IllegalStateException("已取消");
                // 实时节奏：等到该帧的挂钟时刻再绘制
                if (baseNs < 0L) baseNs = System.nanoTime();
                // Frame f is due f/30 s after the first frame (frame 30 at 1 s). When drawing is
                // ahead, the thread sleeps the remaining nanoseconds, split into milliseconds and
                // a sub-millisecond part. When drawing is behind, it does not sleep, so rendering
                // never runs faster than playback speed.
                long dueNs = baseNs + (long) (f * 1_000_000_000.0 / FPS);
                long waitNs = dueNs - System.nanoTime();
                if (waitNs > 0L) {
                    try {
                        Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
                    } catch (InterruptedException ie) {
                        /* 睡眠被打断，继续绘制本帧 */
                    }
                }
                // A null canvas means both locking methods failed, so the render stops instead of
                // encoding a frame with nothing on it.
                Canvas canvas = lockCanvas(enc.surface());
                if (canvas == null) throw new IllegalStateException("编码画面不可用");
                // t is the frame's time in seconds. The three boundaries passed on are the end of
                // the text phase plus 0.4 s, the end of the cake phase and the end of the photos.
                float t = f / (float) FPS;
                drawFrame(canvas, cfg, N, t, introDur, introDur + CAKE_SEC, introDur + CAKE_SEC + N * PHOTO_SEC, segs);
                unlockCanvas(enc.surface(), canvas);
                // The muxer is passed to drain only after it has started, because MediaMuxer
                // accepts samples only between start and stop; before that, null is passed.
                enc.drain(started ? muxer : null, false);
                // The video track is added and the muxer started exactly once, as soon as the
                // encoder's output format is known; started prevents a second addTrack.
                if (enc.formatReady() && !started) {
                    enc.trackIndex = muxer.addTrack(enc.trackFormat());
                    muxer.start();
                    started = true;
                }

                if (progress != null) {
                    // Integer percentage: frame 486 of 973 gives 49. The loop never reports 100,
                    // because the last frame gives 99.
                    int pct = (f * 100) / totalFrames;
                    if (pct != lastPct) {
                        progress.onProgress(pct);
                        lastPct = pct;
                    }
                }
            }

            // If the encoder gave no format during the loop, one end-of-stream drain is tried
            // before giving up; a file with no video track is treated as an error.
            if (!enc.formatReady()) {
                enc.drain(null, true);
                if (!enc.formatReady()) throw new IllegalStateException("编码器未产出视频轨");
            }
            // Covers the case where the format became ready only after the loop, leaving the muxer
            // unstarted.
            if (!started) {
                enc.trackIndex = muxer.addTrack(enc.trackFormat());
                muxer.start();
            }
            // Final drain with the end-of-stream flag writes the remaining video samples.
            enc.drain(muxer, true);

            if (audio != null && audio.format != null && audioTrack >= 0) {
                // Audio samples are written after all video samples. Codec-config samples are
                // skipped because the format given to addTrack already carries that data.
                for (VideoEncoder.Sample s : audio.samples) {
                    if ((s.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) continue;
                    // Each sample is copied into a new direct buffer and flipped, so position is 0
                    // and limit is the sample length, matching the offset and size set in
                    // BufferInfo.
                    ByteBuffer bb = ByteBuffer.allocateDirect(s.data.length);
                    bb.put(s.data);
                    ((Buffer) bb).flip();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, s.data.length, s.ptsUs, s.flags & ~MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    muxer.writeSampleData(audioTrack, bb, info);
                }
            }

            // stop finalises the MP4; it is skipped if anything above threw.
            muxer.stop();
        } finally {
            // Release runs on both success and failure; a failing muxer release is ignored so that
            // it cannot replace the exception already in flight.
            enc.release();
            try {
                muxer.release();
            } catch (Exception ignored) {
            }
        }

        // 校验输出
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The written file is reopened and its duration read from metadata as a check.
            mmr.setDataSource(outFile.getAbsolutePath());
            String ds = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration counts as 0; anything under 500 ms is treated as broken output
            // and thrown.
            long ms = ds == null ? 0 : Long.parseLong(ds);
            if (ms < 500) throw new IllegalStateException("视频时长异常：" + ms + "ms");
            // The returned duration is the measured one, in milliseconds.
            return new Result(outFile, ms, audio == null ? null : audio.error);
        } finally {
            mmr.release();
        }
    }

    /** 优先硬件画布，不可用再回落 lockCanvas。 */
    private static Canvas lockCanvas(Surface s) {
        // A hardware-accelerated canvas is tried first. If that throws, a software canvas over the
        // whole surface is locked instead, and null is returned when both fail so that render can
        // stop.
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

    private static void unlockCanvas(Surface s, Canvas c) {
        // Failures while posting are swallowed, so a frame that cannot be posted is simply missing
        // rather than ending the render.
        try {
            s.unlockCanvasAndPost(c);
        } catch (Exception ignored) {
        }
    }

    // ===== 全局画面：按时间片段分发 =====
    private static void drawFrame(Canvas c, Config cfg, int N, float t, float introDur, float cakeEnd, float photoEnd, List<TextSeg> segs) {
        // The background is painted first on every frame. Phases: text until introDur - 0.4, cake
        // until cakeEnd, photos until photoEnd, then the ending.
        drawStarfield(c, cfg, t);
        if (t < introDur - 0.4f) {
            drawTextSegs(c, cfg, segs, t);
        } else if (t < cakeEnd) {
            // The cake's local time starts at 0 when the text ends.
            drawCake(c, cfg, t - (introDur - 0.4f));
        } else if (t < photoEnd) {
            // Example: pt = 3.35 gives idx 0 and lt 3.35, and fadeInOut(3.35, 3.6, 0.45) = 0.25 /
            // 0.45 ≈ 0.56. idx % N keeps the index in range if float rounding at the last boundary
            // gives N.
            float pt = t - cakeEnd;
            int idx = (int) (pt / PHOTO_SEC);
            float lt = pt - idx * PHOTO_SEC;
            drawPhoto(c, cfg, idx % N, lt, fadeInOut(lt, PHOTO_SEC, 0.45f));
        } else {
            drawEnding(c, cfg, t - photoEnd);
        }
    }

    // ===== 星尘粒子层（110 闪烁 + 16 上升彩灯） =====
    private static void drawStarfield(Canvas c, Config cfg, float t) {
        // Background: a vertical gradient from BG_DEEP to BG_MID, then a 620 px radial glow in the
        // accent colour at alpha 50, centred at 22 % of the height.
        int ti = cfg.themeIndex;
        Paint p = new Paint();
        p.setShader(new LinearGradient(0, 0, 0, HEIGHT, BG_DEEP[ti], BG_MID[ti], Shader.TileMode.CLAMP));
        c.drawPaint(p);
        p.setShader(new RadialGradient(CX, HEIGHT * 0.22f, 620f,
                Color.argb(50, Color.red(ACCENT[ti]), Color.green(ACCENT[ti]), Color.blue(ACCENT[ti])),
                Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
        c.drawPaint(p);
        p.setShader(null);

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 110 stars sit at fixed hashed positions. Each twinkles at its own rate, between 1.2 and
        // 3.4 rad/s, so its alpha stays between 0.45 × 200 and 200. Every fifth star uses the
        // accent colour.
        for (int i = 0; i < 110; i++) {
            float x = hash(i * 13 + 1) * WIDTH;
            float y = hash(i * 29 + 2) * HEIGHT;
            float tw = 0.45f + 0.55f * (0.5f + 0.5f * (float) Math.sin(t * (1.2f + hash(i * 7) * 2.2f) + i));
            float r = 1.2f + hash(i * 11) * 2.4f;
            dot.setColor(i % 5 == 0 ? ACCENT[ti] : Color.WHITE);
            dot.setAlpha((int) (200 * tw));
            c.drawCircle(x, y, r, dot);
        }

        Paint fl = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 16 rising lanterns. ph cycles 0..1 at 0.05–0.1 per second and moves y from 1.1 × HEIGHT
        // (2112, below the frame) up to -0.15 × HEIGHT (-288). Alpha ramps in over the first sixth
        // of the cycle and out over the last third; for example, ph = 0.9 gives min(1, 5.4, 0.3) =
        // 0.3.
        for (int i = 0; i < 16; i++) {
            float sp = 0.05f + 0.05f * hash(i * 17);
            float ph = (t * sp + hash(i * 19)) % 1f;
            float x = hash(i * 23) * WIDTH + (float) Math.sin(t * 0.7f + i) * 40f;
            float y = HEIGHT * (1.1f - ph * 1.25f);
            float r = 3f + hash(i * 31) * 6f;
            float a = Math.min(1f, Math.min(ph * 6f, (1f - ph) * 3f));
            int col = (i % 3 == 0) ? ACCENT2[ti] : ACCENT[ti];
            float gr = r * 5f;
            // Each lantern is a radial glow five times its radius; the radius is held at no less
            // than 1 because RadialGradient needs a positive radius.
            fl.setShader(new RadialGradient(x, y, Math.max(1f, gr),
                    Color.argb((int) (150 * a), Color.red(col), Color.green(col), Color.blue(col)), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
            c.drawCircle(x, y, Math.max(1f, gr), fl);
            fl.setShader(null);
        }
    }

    // ===== 开场纯文字粒子（聚散的文字点云 + 字号自适应） =====
    private static List<TextSeg> buildIntro(String nickname, String birthday) {
        // The countdown digits and the greeting are always present. The subtitle joins the trimmed
        // nickname and birthday with a middle dot, or uses whichever one is present alone. When
        // both are blank the subtitle is left out, which shortens the intro by 1.8 s.
        List<TextSeg> segs = new ArrayList<>();
        segs.add(new TextSeg("3", 560, 0.95f));
        segs.add(new TextSeg("2", 560, 0.95f));
        segs.add(new TextSeg("1", 560, 0.95f));
        segs.add(new TextSeg("生日快乐", 250, 2.6f));
        String nick = nickname == null ? "" : nickname.trim();
        String bd = birthday == null ? "" : birthday.trim();
        StringBuilder sub = new StringBuilder(nick);
        if (!bd.isEmpty()) sub.append(sub.length() == 0 ? bd : " · " + bd);
        if (sub.length() > 0) segs.add(new TextSeg(sub.toString(), 120, 1.8f));
        return segs;
    }

    /**
     * Finds the segment that contains t by walking cumulative start times; for example, t = 2.0
     * falls in the third digit (start 1.9) with local time 0.1. If t is past every segment, the
     * last one is drawn at its end time, where its alpha has already reached zero.
     */
    private static void drawTextSegs(Canvas c, Config cfg, List<TextSeg> segs, float t) {
        float st = 0f;
        for (int i = 0; i < segs.size(); i++) {
            TextSeg seg = segs.get(i);
            if (t < st + seg.dur) {
                drawTextSeg(c, cfg, seg, t - st, i == segs.size() - 1);
                return;
            }
            st += seg.dur;
        }
        if (!segs.isEmpty()) {
            TextSeg last = segs.get(segs.size() - 1);
            drawTextSeg(c, cfg, last, last.dur, true);
        }
    }

    /**
     * Within a segment, p runs from 0 to 1. Dots fly in, eased, while p < 0.55, then hold. From p
     * 0.82 the alpha falls to zero, and from 0.85 the dots drift upward by up to 260 × (hash +
     * 0.4) px.
     */
    private static void drawTextSeg(Canvas c, Config cfg, TextSeg seg, float lt, boolean last) {
        if (seg.dots.isEmpty()) return;
        int ti = cfg.themeIndex;
        float p = lt / seg.dur;
        float ap = clamp01(p / 0.55f);
        float e = easeOut(ap);
        float hold = 1f;
        if (p > 0.82f) hold = clamp01((1f - p) / 0.18f);
        float disp = 0f;
        if (p > 0.85f) disp = (p - 0.85f) / 0.15f;

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text bitmap is centred horizontally and centred vertically on 42 % of the frame
        // height (806 px).
        float ox = CX - seg.bw / 2f;
        float oy = HEIGHT * 0.42f - seg.bh / 2f;
        for (int i = 0; i < seg.dots.size(); i++) {
            float[] d = seg.dots.get(i);
            // delay is the sample's stagger (below 0.35) plus up to 0.35 from the hash, so it
            // stays under 0.7. Since e × 1.45 reaches 1.45 at p = 0.55, (1.45 - 0.7) / 0.45 is
            // above 1, and every dot has fully arrived by then.
            float delay = frac(d[2] + hash(i * 41) * 0.35f);
            float k = easeOut(clamp01((e * 1.45f - delay) / 0.45f));
            if (k <= 0f) continue;
            float tx = ox + d[0];
            float ty = oy + d[1];
            // Start offsets are up to ±240 px on each axis and shrink to zero as k reaches 1.
            float ax = (hash(i * 43) - 0.5f) * 480f;
            float ay = (hash(i * 47) - 0.5f) * 480f;
            float x = tx + (1f - k) * ax;
            float y = ty + (1f - k) * ay - disp * 260f * (hash(i * 53) + 0.4f);
            float tw = 0.75f + 0.25f * (float) Math.sin(lt * 6f + i * 1.3f);
            int col = (i % 4 == 0) ? ACCENT2[ti] : (i % 7 == 0) ? Color.WHITE : ACCENT[ti];
            // Dots grow from half size to full size as they arrive; every fifth dot also gets a
            // faint halo 2.6 times larger.
            float r = (3.5f + hash(i * 59) * 2.5f) * (0.5f + k * 0.5f);
            dot.setColor(col);
            dot.setAlpha((int) (255 * k * tw * hold));
            c.drawCircle(x, y, r, dot);
            if (i % 5 == 0) {
                dot.setAlpha((int) (45 * k * tw * hold));
                c.drawCircle(x, y, r * 2.6f, dot);
            }
        }
    }

    // ===== 蛋糕点云（t 为本地时间） =====
    private static CakeScene cakeScene;
    /**
     * Cache of the last built scene and its theme; -1 means nothing has been built yet. It is
     * shared by every render call and replaced when a different theme is asked for.
     */
    private static int cakeSceneTheme = -1;

    /**
     * Builds the point cloud of a three-tier cake: side rings, berries, a filled top and a top rim
     * for each tier. Each point stores a scattered start (sx, sy), a target (tx, ty) and an
     * arrival delay, and drawCake moves it between the two. Tiers stack up from ground 1560 with
     * 10 px gaps: tier 0 spans 1410–1560, tier 1 1262–1400, tier 2 1126–1252. ro 0.3 flattens each
     * ellipse vertically. Each tier holds 20 × 64 + 22 + 110 + 40 = 1452 points.
     */
    private static CakeScene buildScene(int ti) {
        if (cakeScene != null && cakeSceneTheme == ti) return cakeScene;
        CakeScene sc = new CakeScene();
        float ground = 1560f;
        float ro = 0.3f;
        float[] tR = {300, 232, 168};
        float[] tH = {150, 138, 126};
        float accum = 0f;
        for (int tier = 0; tier < 3; tier++) {
            float R = tR[tier], h = tH[tier];
            float by = ground - accum;
            float yy = by - h;
            sc.discTopY[tier] = yy;
            sc.discR[tier] = R;
            int cT = TIER_TOP[ti][tier], cB = TIER_BOT[ti][tier];
            // The seed differs per theme and per tier, so each tier scatters differently while
            // staying the same across frames and renders.
            int seed = ti * 977 + tier * 131 + 1000;
            for (int row = 0; row < 20; row++) {
                float f = row / 19f;
                float ry = by - h * f;
                int col = mix(cB, cT, f);
                for (int j = 0; j < 64; j++) {
                    // The 64 points step by 2π/76, so each row covers 64/76 of the circle, and the
                    // 0.15 rad offset per row turns each row a little further.
                    float a = (float) (j * 2 * Math.PI / 76) + row * 0.15f;
                    float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                    CakePt pt = sc.add(tier);
                    pt.tx = CX + ca * R;
                    pt.ty = ry + sa * R * ro;
                    // Side points start up to ±500 px horizontally and ±400 px vertically from
                    // their targets.
                    pt.sx = pt.tx + (hash(seed + j * 7 + row * 3) - 0.5f) * 1000;
                    pt.sy = pt.ty + (hash(seed + j * 11 + row * 5) - 0.5f) * 800;
                    // Delays step by 0.45 s per tier, so the cake builds from bottom to top: side
                    // points start moving between 0.15 + 0.45·tier s and 0.95 + 0.45·tier s.
                    pt.delay = 0.15f + tier * 0.45f + hash(seed + j * 13 + row) * 0.8f;
                    pt.size = 2.2f + hash(j * 17 + seed + row * 7) * 3.2f;
                    pt.tw = hash(j * 19 + seed) * 6.28f;
                    pt.sq = ((j * 7 + row * 3) % 13 == 0);
                    // Every sixth column is brightened 60 % toward white; theme 0 then replaces
                    // some columns with pink square gems and blue gems.
                    pt.col = (j % 6 == 0) ? mix(col, Color.WHITE, 0.6f) : col;
                    if (ti == 0) {
                        if (j % 12 == 0) {
                            pt.col = GEM_PINK;
                            pt.sq = true;
                        } else if (j % 14 == 0) {
                            pt.col = GEM_BLUE;
                        }
                    }
                }
            }
            // 22 berries per tier sit just inside the radius, between 20 % and 80 % of the tier
            // height, and are larger than the side points.
            for (int j = 0; j < 22; j++) {
                float a = (float) (j * 2 * Math.PI / 22) + hash(j * 71 + seed) * 0.4f;
                float ry = by - (0.2f + hash(j * 73 + seed) * 0.6f) * h;
                CakePt pt = sc.add(tier);
                pt.tx = CX + (float) Math.cos(a) * R * 0.99f;
                pt.ty = ry + (float) Math.sin(a) * R * ro;
                pt.sx = pt.tx + (hash(seed + j * 79) - 0.5f) * 900;
                pt.sy = pt.ty + (hash(seed + j * 83) - 0.5f) * 700;
                pt.delay = 0.3f + tier * 0.45f + hash(seed + j * 89) * 0.7f;
                pt.size = 5.5f + hash(seed + j * 97) * 4f;
                pt.tw = hash(seed + j * 101) * 6.28f;
                pt.col = (ti == 0) ? ((j % 2 == 0) ? GEM_PINK : GEM_BLUE) : BERRY[ti];
                if (ti == 0) pt.sq = (j % 4 == 0);
            }
            for (int i = 0; i < 110; i++) {
                // Top surface: the square root of a uniform hash spreads points evenly over the
                // area of a disc of radius 0.88 R. The 2.4 rad step between angles is close to the
                // golden angle, so successive points do not line up.
                float rr = 0.88f * R * (float) Math.sqrt(hash(seed + i * 23 + 1));
                float a = i * 2.4f;
                CakePt pt = sc.add(tier);
                pt.tx = CX + (float) Math.cos(a) * rr;
                pt.ty = yy + (float) Math.sin(a) * rr * ro;
                pt.sx = pt.tx + (hash(seed + i * 29) - 0.5f) * 900;
                pt.sy = pt.ty + (hash(seed + i * 31) - 0.5f) * 700;
                pt.delay = 0.2f + tier * 0.45f + hash(seed + i * 37) * 0.8f;
                pt.size = 3.2f + hash(seed + i * 41) * 4.6f;
                pt.tw = hash(seed + i * 43) * 6.28f;
                pt.col = (i % 7 == 0) ? ((ti == 0) ? GEM_PINK : BERRY[ti]) : mix(FROST[ti], cT, 0.35f);
            }
            // 40 evenly spaced rim points on the tier's top ellipse.
            for (int i = 0; i < 40; i++) {
                float a = (float) (i * 2 * Math.PI / 40);
                CakePt pt = sc.add(tier);
                pt.tx = CX + (float) Math.cos(a) * R;
                pt.ty = yy + (float) Math.sin(a) * R * ro;
                pt.sx = pt.tx + (hash(seed + i * 47) - 0.5f) * 900;
                pt.sy = pt.ty + (hash(seed + i * 53) - 0.5f) * 700;
                pt.delay = 0.25f + tier * 0.45f + hash(seed + i * 59) * 0.7f;
                pt.size = 4.5f + hash(seed + i * 61) * 4f;
                pt.tw = hash(seed + i * 67) * 6.28f;
                pt.col = mix(FROST[ti], Color.WHITE, 0.4f);
            }
            // Tier height plus a 10 px gap before the next tier.
            accum += h + 10;
        }
        sc.topR = tR[2];
        // After three tiers accum is 160 + 148 + 136 = 444. Dropping the last gap gives 1560 - 434
        // = 1126, the top of tier 2, where the candle stands.
        sc.candleTopY = ground - (accum - 10);
        // Five positions on an arc of the top tier, at 0.55 of its radius.
        for (int i = 0; i < 5; i++) {
            float a = (float) ((0.18f + i * 0.64f / 4.0) * Math.PI) + 0.4f;
            sc.candleX[i] = CX + (float) Math.cos(a) * sc.topR * 0.55f;
        }
        cakeScene = sc;
        cakeSceneTheme = ti;
        return sc;
    }

    /**
     * Cake phase, with t counting from 0 at the end of the text. Drawing order: swaying title,
     * ground glows, the bobbing cake (discs, points, bands), dust, candle, then fireworks. The
     * fireworks are drawn outside the bob translation, so they do not move with the cake.
     */
    private static void drawCake(Canvas c, Config cfg, float t) {
        int ti = cfg.themeIndex;
        // A blank nickname is replaced by a default name.
        String nick = (cfg.nickname == null || cfg.nickname.trim().isEmpty()) ? "宝宝" : cfg.nickname.trim();
        float spin = t * 0.55f;

        // lean swings ±3° and sqx squeezes the title width between 0.84 and 1. bob (±5 px) starts
        // only after 3.5 s and ramps in over 1.5 s, after the points have settled.
        float bobWave = (float) Math.sin(t * 1.4f);
        float lean = (float) Math.sin(t * 2f) * 3f;
        float bob = bobWave * 5f * easeOut(clamp01((t - 3.5f) / 1.5f));
        float sqx = 1f - (0.5f + 0.5f * (float) Math.cos(t * 1.2f)) * 0.16f;

        // ===== 生日字样（轻微摇摆 + 横向伸缩） =====
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextAlign(Paint.Align.CENTER);

        // The title transform pivots on (540, 400), so the sway and squeeze stay centred on the
        // text.
        c.save();
        c.rotate(lean, CX, 400f);
        c.scale(sqx, 1f, CX, 400f);
        int ta = (int) (easeOut(clamp01(t / 0.8f)) * 255);
        tp.setTextSize(92f);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
        tp.setColor(0xFF6E4A08);
        tp.setAlpha(ta);
        // Two dark copies offset by 4 px and 2 px form a drop shadow under the glowing main copy.
        c.drawText("Happy Birthday", CX + 4, 424f, tp);
        c.drawText("Happy Birthday", CX + 2, 422f, tp);
        tp.setColor(mix(ACCENT[ti], 0xFFFFFF00, 0.55f));
        tp.setShadowLayer(24f, 0, 0, mix(ACCENT[ti], 0xFFFFFF00, 0.35f));
        c.drawText("Happy Birthday", CX, 420f, tp);
        // The shadow layer is cleared so that the name and date lines have no glow.
        tp.setShadowLayer(0, 0, 0, 0);
        tp.setTextSize(52f);
        tp.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        tp.setColor(Color.WHITE);
        // The name fades in 0.6 s after the title and the date 0.8 s after, each over 0.8 s.
        int nk = (int) (easeOut(clamp01((t - 0.6f) / 0.8f)) * 255);
        tp.setAlpha(nk);
        c.drawText(nick, CX, 512f, tp);
        String bd = cfg.birthday == null ? "" : cfg.birthday.trim();
        if (!bd.isEmpty()) {
            tp.setTextSize(38f);
            tp.setColor(mix(Color.WHITE, ACCENT[ti], 0.35f));
            tp.setAlpha((int) (easeOut(clamp01((t - 0.8f) / 0.8f)) * 230));
            c.drawText(bd, CX, 572f, tp);
        }
        c.restore();

        // ===== 蛋糕点云 =====
        CakeScene sc = buildScene(ti);
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 地面光晕（按生长进度淡入）
        float gk = easeOut(clamp01(t / 1.2f));
        // The two ground glows fade in over the first 1.2 s.
        if (gk > 0f) {
            dot.setShader(new RadialGradient(CX, 1580, 520,
                    Color.argb((int) (110 * gk), Color.red(ACCENT[ti]), Color.green(ACCENT[ti]), Color.blue(ACCENT[ti])),
                    Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
            c.drawCircle(CX, 1580, 520, dot);
            dot.setShader(new RadialGradient(CX, 1260, 480,
                    Color.argb((int) (80 * gk), Color.red(ACCENT2[ti]), Color.green(ACCENT2[ti]), Color.blue(ACCENT2[ti])),
                    Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
            c.drawCircle(CX, 1260, 480, dot);
            dot.setShader(null);
        }
        c.save();
        // Everything up to the matching restore below moves up and down with bob.
        c.translate(0, bob);
        for (int tier = 0; tier < 3; tier++) {
            // Each tier's solid disc and side fill fade in with dk, starting at 0.2 + 0.45·tier s
            // and lasting 1 s; their width grows from the centre as dk rises.
            float topD = 0.2f + tier * 0.45f;
            float dk = easeOut(clamp01((t - topD) / 1.0f));
            if (dk > 0f) {
                Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
                float w = sc.discR[tier] * dk;
                float yy = sc.discTopY[tier];
                int cT = TIER_TOP[ti][tier];
                int cFr = (ti == 0) ? mix(ACCENT[0], Color.WHITE, 0.3f) : FROST[ti];
                disc.setShader(new RadialGradient(CX, yy, Math.max(1f, w),
                        mix(cFr, Color.WHITE, 0.3f), mix(cFr, cT, 0.45f), Shader.TileMode.CLAMP));
                disc.setAlpha((int) (250 * dk));
                c.drawOval(new RectF(CX - w, yy - w * 0.3f, CX + w, yy + w * 0.3f), disc);
                disc.setShader(null);
                disc.setStyle(Paint.Style.STROKE);
                disc.setStrokeWidth(3f);
                disc.setColor(ACCENT[ti]);
                disc.setAlpha((int) (200 * dk));
                c.drawOval(new RectF(CX - w, yy - w * 0.3f, CX + w, yy + w * 0.3f), disc);
                // These heights must match tH in buildScene, or the side fill and the band would
                // not line up with the points.
                float hh = (tier == 0 ? 150 : (tier == 1 ? 138 : 126)) * dk;
                Paint side = new Paint(Paint.ANTI_ALIAS_FLAG);
                side.setShader(new LinearGradient(0, yy, 0, yy + hh,
                        mix(TIER_TOP[ti][tier], Color.WHITE, 0.1f), TIER_BOT[ti][tier], Shader.TileMode.CLAMP));
                side.setAlpha((int) (60 * dk));
                RectF body = new RectF(CX - w, yy, CX + w, yy + hh);
                c.drawOval(new RectF(CX - w, yy + hh - w * 0.3f, CX + w, yy + hh + w * 0.3f), side);
                side.setShader(null);
                side.setStyle(Paint.Style.FILL);
                side.setAlpha((int) (70 * dk));
                side.setColor(TIER_BOT[ti][tier]);
                c.drawRect(new RectF(body.left, body.top, body.right, body.bottom - w * 0.3f), side);
                c.drawOval(new RectF(CX - w, yy - w * 0.3f, CX + w, yy + w * 0.3f), side);
            }
            List<CakePt> pts = sc.tiers.get(tier);
            for (int i = 0; i < pts.size(); i++) {
                CakePt p = pts.get(i);
                // Each point moves from its scatter position to its target over 1.3 s after its
                // delay. The slowest, a tier-2 berry with a delay of up to 1.9 s, has arrived by
                // about 3.2 s. After arriving, a point keeps a 6 px sideways wobble and a 4 px
                // vertical float.
                float k = easeOut(clamp01((t - p.delay) / 1.3f));
                if (k <= 0f) continue;
                float wob = (float) Math.sin(spin * 2f + p.tw) * 6f * k;
                float x = p.sx + (p.tx - p.sx) * k + wob;
                float y = p.sy + (p.ty - p.sy) * k + (float) Math.sin(t * 1.6f + p.tw) * 4f * k;
                float tw = 0.72f + 0.28f * (float) Math.sin(t * 3.2f + p.tw * 2f);
                float pr = p.size * (0.4f + 0.6f * k);
                // Square points are drawn as gems with a white highlight. Round points get a white
                // core on every fourth index and a faint halo on every fourteenth.
                if (p.sq) {
                    dot.setColor(mix(p.col, Color.WHITE, 0.25f));
                    dot.setAlpha((int) (255 * k * tw));
                    c.drawRect(x - pr, y - pr, x + pr, y + pr, dot);
                    dot.setColor(Color.WHITE);
                    dot.setAlpha((int) (200 * k));
                    c.drawCircle(x - pr * 0.3f, y - pr * 0.3f, pr * 0.35f, dot);
                } else {
                    dot.setColor(p.col);
                    dot.setAlpha((int) (255 * k * tw));
                    c.drawCircle(x, y, pr, dot);
                    if (i % 4 == 0) {
                        dot.setColor(Color.WHITE);
                        dot.setAlpha((int) (210 * k * tw));
                        c.drawCircle(x, y, pr * 0.42f, dot);
                    }
                    if (i % 14 == 0) {
                        dot.setColor(p.col);
                        dot.setAlpha((int) (60 * k * tw));
                        c.drawCircle(x, y, pr * 2.6f, dot);
                    }
                }
            }
            // 轮廓奶油糖果线
            float bandY = sc.discTopY[tier] + (tier == 0 ? 150 : (tier == 1 ? 138 : 126));
            // A candy-coloured band along the bottom edge of each tier, drawn only for themes 1
            // and 2 and turning slowly; it fades with the same dk as the tier's disc.
            float bandR = sc.discR[tier];
            int bn = (tier == 0) ? 36 : (tier == 1 ? 28 : 20);
            if (ti == 1 || ti == 2) {
                for (int i = 0; i < bn; i++) {
                    float a = (float) (i * 2 * Math.PI / bn) + t * 0.1f;
                    float x = CX + (float) Math.cos(a) * bandR;
                    float y = bandY + (float) Math.sin(a) * bandR * 0.3f;
                    float tw = 0.6f + 0.4f * (float) Math.sin(t * 4f + i * 1.9f);
                    dot.setColor(mix(FROST[ti], Color.WHITE, 0.5f));
                    dot.setAlpha((int) (235 * dk * tw));
                    c.drawCircle(x, y, 3.4f, dot);
                }
            }
        }
        // 飘散金沙
        Paint dust = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 260 dust motes circle the centre at 120–380 px and fall through a 520 px band that
        // starts at y 1080; the modulo wraps each mote back to the top of the band.
        dust.setColor(ACCENT[ti]);
        for (int i = 0; i < 260; i++) {
            float ang = t * (0.4f + hash(i * 3) * 0.5f) + hash(i * 5) * 6.28f;
            float r = 120 + hash(i * 7) * 260;
            float x = CX + (float) Math.cos(ang) * r;
            float span = 520f;
            float y = (hash(i * 11) * span + t * 26 * (0.5f + hash(i * 17))) % span + 1080 + (float) Math.sin(i + t) * 10;
            float a = 100 + 40 * (float) Math.sin(t * 2f + i);
            dust.setAlpha((int) a);
            c.drawCircle(x, y, 1.6f + hash(i * 13) * 1.6f, dust);
        }
        dust.setAlpha(255);

        // 蜡烛（2.2s 起出现）
        float candlePop = easeOut(clamp01((t - 2.2f) / 0.8f));
        // The candle pops in from 2.2 s to 3.0 s, and its stick grows to 118 px above the top
        // tier. The stick is 10 stacked rings of 10 points, shading from (255, 235, 191) at the
        // base to (255, 196, 127) at the top.
        if (candlePop > 0f) {
            Paint flame = new Paint(Paint.ANTI_ALIAS_FLAG);
            float bx = CX, baseY = sc.candleTopY + 6, stick = candlePop * 118;
            for (int j = 0; j < 10; j++) {
                float g = j / 9f;
                float cy = baseY - stick * g;
                int ccol = Color.rgb(255, (int) (235 - g * 39), (int) (191 - g * 64));
                for (int q = 0; q < 10; q++) {
                    float a = (float) (q * 2 * Math.PI / 10) + j * 0.31f + t * 0.4f;
                    float r = 11 * (0.92f + hash(j * 17 + q) * 0.08f);
                    float x = bx + (float) Math.cos(a) * r;
                    float y = cy + (float) Math.sin(a) * r * 0.35f;
                    float tw = 0.7f + 0.3f * (float) Math.sin(t * 3f + j * 1.7f + q);
                    dot.setColor(ccol);
                    dot.setAlpha((int) (235 * candlePop * tw));
                    c.drawCircle(x, y, 2.4f, dot);
                }
            }
            // Layered over the stick: a soft glow at its middle, a wide flickering halo, then the
            // flame itself. The flame is a radial gradient squeezed to 0.75 width and stretched
            // vertically by the flicker factor fl2, which runs from about 0.71 to 1.01.
            flame.setShader(new RadialGradient(bx, baseY - stick * 0.5f, 30f,
                    Color.argb((int) (110 * candlePop), 255, 230, 180), Color.argb(0, 255, 200, 120), Shader.TileMode.CLAMP));
            c.drawCircle(bx, baseY - stick * 0.5f, 30f, flame);
            flame.setShader(null);
            float fy = baseY - stick - 4;
            float fl2 = 0.86f + 0.1f * (float) Math.sin(t * 9) + 0.05f * (float) Math.sin(t * 17.3f);
            flame.setShader(new RadialGradient(bx, fy - 8, 60f,
                    Color.argb((int) (140 * candlePop * fl2), 255, 200, 80), Color.argb(0, 255, 70, 0), Shader.TileMode.CLAMP));
            c.drawCircle(bx, fy - 8, 60f, flame);
            flame.setShader(null);
            c.save();
            c.translate(bx, fy - 18);
            c.scale(0.75f, 1.25f * fl2);
            flame.setShader(new RadialGradient(0, 4, 26f, new int[]{
                    Color.argb((int) (255 * candlePop), 255, 255, 225),
                    Color.argb((int) (242 * candlePop), 255, 225, 90),
                    Color.argb((int) (184 * candlePop), 255, 145, 25),
                    Color.argb(0, 255, 70, 0)
            }, new float[]{0f, 0.3f, 0.65f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(0, 4, 24f, flame);
            flame.setShader(null);
            c.restore();
            // Eight dark smoke specks and three accent sparks rise above the flame; each cycles
            // with a hashed phase and fades as it rises.
            dot.setColor(0xFF402204);
            for (int s = 0; s < 8; s++) {
                float ph = (t * 0.5f + hash(s * 31)) % 1f;
                dot.setAlpha((int) (150 * candlePop * (1 - ph)));
                c.drawCircle(bx + (hash(s * 57) - 0.5f) * 10 * ph, fy - 26 - ph * 60, 1.6f + hash(s * 91) * 1.2f, dot);
            }
            dot.setColor(ACCENT2[ti]);
            for (int s = 0; s < 3; s++) {
                float ph = (t * 0.9f + hash(s * 37)) % 1f;
                dot.setAlpha((int) (180 * candlePop * (1 - ph)));
                c.drawCircle(bx + (hash(s * 61) - 0.5f) * 30 * ph, fy - 22 - ph * 70, 2.2f, dot);
            }
        }
        // Ends the bob translation.
        c.restore();

        // ===== 烟花绽放 =====
        drawFireworks(c, t, ti);
    }

    // ===== 烟花（上升光点 + 绽放火花） =====
    private static void drawFireworks(Canvas c, float t, int ti) {
        // Five bursts; burst i launches at 2.6 + 1.25·i s plus up to 0.5 s, so the last launches
        // between 7.6 and 8.1 s. Each rocket rises from y 1500 by 300–640 px over 0.85 s, then
        // blooms at the peak for 1.5 s.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int bi = 0; bi < 5; bi++) {
            float t0 = 2.6f + bi * 1.25f + hash(bi * 91) * 0.5f;
            float rise = 0.85f;
            float bloomT = 1.5f;
            float bx = (0.14f + hash(bi * 93) * 0.72f) * WIDTH;
            float aH = 300 + hash(bi * 95) * 340;
            // The modulo keeps the index within the 12 entries.
            int col = FW_COLORS[(int) (hash(bi * 97) * FW_COLORS.length) % FW_COLORS.length];

            if (t >= t0 && t < t0 + rise) {
                float f = (t - t0) / rise;
                // 上浮光点 + 下落余烬
                p.setColor(Color.WHITE);
                p.setAlpha((int) (230 * (1 - f * 0.3f)));
                float ry = 1500f - f * aH;
                c.drawCircle(bx + (float) Math.sin(f * 9 + bi) * 6f, ry, 3.2f, p);
                p.setColor(ACCENT[ti]);
                for (int s = 0; s < 4; s++) {
                    // The ember hash changes with (int)(f·30), so the trailing embers jump to new
                    // positions every thirtieth of the rise instead of moving smoothly.
                    float th = hash(bi * 71 + s * 13 + (int) (f * 30));
                    p.setAlpha((int) (160 * (1 - th)));
                    c.drawCircle(bx + (th - 0.5f) * 14, ry + 8 + th * 40, 2f, p);
                }
            }
            float bt = t - t0 - rise;
            if (bt >= 0 && bt < bloomT) {
                float peakY = 1500f - aH;
                // ph = sqrt(1 - bt/1.5) fades slowly at first and quickly at the end; halfway
                // through it is about 0.71.
                float ph = (float) Math.pow(1.0 - bt / bloomT, 0.5); // 缓出淡
                // About a quarter of bursts use a fixed base speed of 200, which gives a ring. The
                // rest vary each spark between 170 and 320, and either is then scaled by 0.5–1.
                boolean donut = hash(bi * 113) < 0.25f;
                for (int i = 0; i < 56; i++) {
                    float a = (float) (i * 2 * Math.PI / 56) + hash(bi * 101) * 6.28f;
                    float sp = donut ? 200 : 170 + hash(bi * 103 + i) * 150;
                    sp *= 0.5f + hash(bi * 109 + i) * 0.5f;
                    float x = bx + (float) Math.cos(a) * sp * bt;
                    // Sparks fly out in a straight line as bt grows and fall by 210·bt² px; a
                    // short line back toward the burst centre draws each tail.
                    float y = peakY + (float) Math.sin(a) * sp * bt + 210 * bt * bt;
                    // 拖尾
                    float x0 = x - (float) Math.cos(a) * sp * 0.05f;
                    float y0 = y - (float) Math.sin(a) * sp * 0.05f - 180 * bt * bt * 0.02f;
                    int pc = (i % 9 == 0) ? ACCENT[ti] : (i % 4 == 0) ? Color.WHITE : col;
                    p.setColor(pc);
                    p.setAlpha((int) (110 * ph));
                    c.drawLine(x, y, x0, y0, p);
                    p.setAlpha((int) (235 * ph));
                    c.drawCircle(x, y, 3 + hash(bi * 107 + i) * 2.5f, p);
                }
            }
        }
    }

    // ===== 照片（"Happy Birthday" + 图注 + 相框，滑入，lt 为本地时间） =====
    private static void drawPhoto(Canvas c, Config cfg, int idx, float lt, float a) {
        // A null or recycled bitmap leaves the frame showing only the background.
        Bitmap bmp = cfg.images.get(idx);
        if (bmp == null || bmp.isRecycled()) return;
        int ti = cfg.themeIndex;
        // The layer's alpha fades the whole card, and the card slides up from 90 px below over the
        // first 0.6 s.
        int lc = c.saveLayerAlpha(0, 0, WIDTH, HEIGHT, (int) (255 * a), Canvas.ALL_SAVE_FLAG);
        float slide = 90 * (1f - easeOut(clamp01(lt / 0.6f)));
        c.save();
        c.translate(0, slide);

        // "Happy Birthday" 标题字
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setColor(ACCENT[ti]);
        tp.setShadowLayer(12f, 0, 0, ACCENT[ti]);
        tp.setTextSize(64f);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
        c.drawText("Happy Birthday", CX, 300f, tp);
        tp.setShadowLayer(0, 0, 0, 0);

        // The caption comes from the same index. With hideCaption set, or for a blank caption,
        // nothing is drawn and the photo area starts at y 360.
        String caption = !cfg.hideCaption && idx < cfg.captions.size() ? cfg.captions.get(idx) : "";
        StaticLayout cap = caption != null && !caption.trim().isEmpty() ? captionLayout(caption, 880, 48f, Color.WHITE, true) : null;
        float top = 360f;
        if (cap != null) {
            c.save();
            c.translate(CX - cap.getWidth() / 2f, top);
            cap.draw(c);
            c.restore();
            top += cap.getHeight() + 40;
        }
        // The photo fits a box 920 wide and 1500 - top tall, with the scale capped at 2. Example
        // with no caption and a 1080×1440 bitmap: maxH is 1140 and the scale is min(0.852, 0.792)
        // = 0.792, giving an 855×1140 image. x = (1080 - 855)/2 - 30 = 82, so the frame, 60 px
        // wider than the image, spans 82 to 997 and is centred.
        float maxW = WIDTH - 160;
        float maxH = HEIGHT - 420 - top;
        float s = Math.min(Math.min(maxW / bmp.getWidth(), maxH / bmp.getHeight()), 2f);
        int iw = Math.round(bmp.getWidth() * s);
        int ih = Math.round(bmp.getHeight() * s);
        int x = (WIDTH - iw) / 2 - 30;
        int y = (int) (top + (maxH - ih) / 2f);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 柔和阴影
        p.setColor(Color.argb(120, 0, 0, 0));
        c.drawRoundRect(new RectF(x, y + 10, x + iw + 60, y + ih + 70), 20, 20, p);
        // 主题色边框
        p.setColor(ACCENT[ti]);
        p.setAlpha(200);
        c.drawRoundRect(new RectF(x, y, x + iw + 60, y + ih + 60), 20, 20, p);
        // 白色拍立得卡
        p.setColor(Color.WHITE);
        p.setAlpha(255);
        c.drawRoundRect(new RectF(x + 8, y + 8, x + iw + 52, y + ih + 52), 16, 16, p);
        RectF photo = new RectF(x + 30, y + 30, x + 30 + iw, y + 30 + ih);
        Paint bp = new Paint(Paint.FILTER_BITMAP_FLAG);
        bp.setAntiAlias(true);
        c.save();
        Path clip = new Path();
        clip.addRoundRect(photo, 14, 14, Path.Direction.CW);
        c.clipPath(clip);
        // The matrix puts the bitmap's origin at the photo rect and scales it by s, so the image
        // fills exactly iw × ih inside the rounded clip.
        Matrix m = new Matrix();
        m.setTranslate(photo.left, photo.top);
        m.preScale(s, s);
        c.drawBitmap(bmp, m, bp);
        // Pops the clip, then the slide translation, then the alpha layer.
        c.restore();
        c.restore();
        c.restoreToCount(lc);
    }

    // ===== 落幕卡片 + 上浮光点 =====
    private static void drawEnding(Canvas c, Config cfg, float lt) {
        // The ending card fades in over the first 0.5 s and out over the last 0.5 s of its 5 s,
        // with 26 rising dots behind it.
        int ti = cfg.themeIndex;
        float ea = fadeInOut(lt, END_SEC, 0.5f);
        int lc = c.saveLayerAlpha(0, 0, WIDTH, HEIGHT, (int) (255 * ea), Canvas.ALL_SAVE_FLAG);
        Paint q = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < 26; i++) {
            float sp = 0.18f;
            // Dots cycle at 0.18 per second, rising from y 1.05 × HEIGHT (2016) to 0.05 × HEIGHT
            // (96); alpha ramps in over the first fifth of the cycle and out over the last
            // quarter.
            float ph = (lt * sp + hash(i * 37)) % 1f;
            float x = hash(i * 41) * WIDTH;
            float y = HEIGHT * (1.05f - ph);
            int col = (i % 3 == 0) ? ACCENT2[ti] : ACCENT[ti];
            q.setColor(col);
            float a = Math.min(1f, Math.min(ph * 5f, (1f - ph) * 4f));
            q.setAlpha((int) (200 * a));
            c.drawCircle(x + (float) Math.sin(lt * 1.5f + i) * 30, y, 3f + hash(i * 43) * 4f, q);
        }
        // The card spans x 90–990 and y 620–1560.
        RectF card = new RectF(90, 620, WIDTH - 90, HEIGHT - 360);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.argb(190, Color.red(BG_DEEP[ti]), Color.green(BG_DEEP[ti]), Color.blue(BG_DEEP[ti])));
        c.drawRoundRect(card, 28, 28, p);
        p.setColor(ACCENT[ti]);
        p.setAlpha(255);
        // Accent strip: a rounded rect 12 px tall, plus a plain rect from 6 px to 12 px that
        // squares off its lower corners.
        c.drawRoundRect(new RectF(card.left, card.top, card.right, card.top + 12), 28, 28, p);
        c.drawRect(card.left, card.top + 6, card.right, card.top + 12, p);

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setColor(ACCENT[ti]);
        tp.setTextSize(56f);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
        c.drawText("🎂 生日快乐 🎂", CX, card.top + 130, tp);
        // A blank blessing uses a default line; the layout width of 740 is the card width less
        // 160.
        String bless = cfg.blessing == null || cfg.blessing.trim().isEmpty() ? "愿你所念皆星河，所愿皆成真" : cfg.blessing.trim();
        StaticLayout bl = captionLayout(bless, (int) (card.width() - 160), 48f, Color.WHITE, false);
        c.save();
        c.translate(CX - bl.getWidth() / 2f, card.top + 200);
        bl.draw(c);
        c.restore();
        String sender = cfg.sender == null ? "" : cfg.sender.trim();
        tp.setTextSize(42f);
        tp.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        tp.setColor(ACCENT2[ti]);
        // The sender line's wording changes when sender is blank.
        c.drawText(sender.isEmpty() ? "—— 来自爱你的人" : "—— 来自 " + sender + " 的祝福", CX, card.bottom - 90, tp);
        c.restoreToCount(lc);
    }

    // ===== 文字采样成点云（开场用） =====
    private static List<float[]> sampleTextDots(String text, float size, int[] dimOut) {
        // Draws the text in black on a transparent bitmap and keeps one point per grid cell whose
        // alpha is above 60. The bitmap is at least 120 px wide (measured width plus 0.4 × size)
        // and 1.6 × size tall, with the baseline at 1.2 × size. The grid step is size/26 but no
        // less than 5: 21 px for the 560 digits, 5 px for the 120 subtitle. Each point stores x, y
        // and a stagger below 0.35 that varies smoothly across the text.
        List<float[]> dots = new ArrayList<>();
        try {
            Paint m = new Paint(Paint.ANTI_ALIAS_FLAG);
            m.setColor(Color.BLACK);
            m.setTextAlign(Paint.Align.CENTER);
            m.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            m.setTextSize(size);
            int w = (int) Math.max(120, m.measureText(text) + size * 0.4f);
            int h = (int) (size * 1.6f);
            Bitmap bm = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            Canvas cc = new Canvas(bm);
            cc.drawText(text, w / 2f, size * 1.2f, m);
            int step = Math.max(5, (int) (size / 26));
            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    int a = (bm.getPixel(x, y) >>> 24) & 0xFF;
                    if (a > 60) {
                        float[] d = new float[3];
                        d[0] = x;
                        d[1] = y;
                        d[2] = frac(x * 0.013f + y * 0.007f) * 0.35f;
                        dots.add(d);
                    }
                }
            }
            // dimOut is written only on success. After an exception the segment gets width and
            // height 0 and whatever dots were already collected, and an empty list makes
            // drawTextSeg skip the segment.
            dimOut[0] = w;
            dimOut[1] = h;
            // The bitmap is recycled because only the sampled points are kept.
            bm.recycle();
        } catch (Exception ignored) {
        }
        return dots;
    }

    // ===== 多行文字布局（居中） =====
    private static StaticLayout captionLayout(String text, int maxW, float size, int color, boolean shadow) {
        // Builds a centre-aligned, wrapped layout of width maxW with 14 px of extra spacing
        // between lines; callers centre it by translating by half of getWidth. The optional shadow
        // sits under the white captions.
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextSize(size);
        tp.setColor(color);
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        if (shadow) tp.setShadowLayer(6, 2, 3, Color.argb(192, 0, 0, 0));
        String t = text == null ? "" : text;
        return StaticLayout.Builder.obtain(t, 0, t.length(), tp, maxW)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(14, 1f)
                .build();
    }

    // ===== 工具 =====
    private static final class TextSeg {
        /**
         * One intro text step: its sampled dots, how long it shows, and the width and height of
         * the sampled bitmap, which are used to centre it.
         */
        final List<float[]> dots;
        final float dur;
        final int bw;
        final int bh;

        TextSeg(String txt, float size, float dur) {
            this.dur = dur;
            Paint m = new Paint(Paint.ANTI_ALIAS_FLAG);
            m.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            m.setTextSize(size);
            float ww = m.measureText(txt) + size * 0.4f;
            float eff = size;
            // Text wider than 980 px, counting the 0.4 × size margin, is shrunk in proportion; a
            // measured width of 1100 at size 250 gives 250 × 980 / 1100 ≈ 223, which keeps long
            // nicknames inside the 1080 frame.
            if (ww > 980f) eff = size * (980f / ww);
            int[] dim = new int[2];
            this.dots = sampleTextDots(txt, eff, dim);
            this.bw = dim[0];
            this.bh = dim[1];
        }
    }

    /**
     * One cake particle: target tx,ty, start sx,sy, arrival delay in seconds, base radius, twinkle
     * phase tw in radians, colour, and whether it is drawn as a square gem.
     */
    private static final class CakePt {
        float tx, ty, sx, sy, delay, size, tw;
        int col;
        boolean sq;
    }

    /**
     * Holds the per-tier point lists (index 0 is the bottom tier), each tier's top-ellipse centre
     * y and radius, and the candle base. The constructor creates the three lists that add relies
     * on.
     */
    private static final class CakeScene {
        final List<List<CakePt>> tiers = new ArrayList<>();
        final float[] discTopY = new float[3];
        final float[] discR = new float[3];
        float candleTopY;
        float topR;
        final float[] candleX = new float[5];

        CakeScene() {
            for (int i = 0; i < 3; i++) tiers.add(new ArrayList<CakePt>());
        }

        CakePt add(int tier) {
            CakePt p = new CakePt();
            tiers.get(tier).add(p);
            return p;
        }
    }

    /**
     * Blends the RGB channels linearly, with k clamped to 0..1. The result is always opaque, so
     * callers set alpha afterwards; mix(black, white, 0.5) gives (127, 127, 127).
     */
    private static int mix(int a, int b, float k) {
        k = clamp01(k);
        int ar = Color.red(a), ag = Color.green(a), ab = Color.blue(a);
        int br = Color.red(b), bg = Color.green(b), bb = Color.blue(b);
        return Color.rgb((int) (ar + (br - ar) * k), (int) (ag + (bg - ag) * k), (int) (ab + (bb - ab) * k));
    }

    /**
     * Deterministic pseudo-random value in [0, 1) from an integer: the fractional part of a large
     * scaled sine. The same input always gives the same output, which keeps each particle in place
     * from frame to frame.
     */
    private static float hash(int i) {
        float x = (float) Math.abs(Math.sin(i * 127.1 + 311.7) * 43758.5453);
        return x - (float) Math.floor(x);
    }

    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    /**
     * Quadratic ease-out: 0 maps to 0, 0.5 to 0.75 and 1 to 1; callers clamp the input first.
     */
    private static float easeOut(float x) {
        return 1f - (1f - x) * (1f - x);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Ramps from 0 to 1 over the first fd seconds, stays at 1 in the middle, and falls to 0 over
     * the last fd seconds; past dur it stays 0. With dur 5 and fd 0.5, lt 0.2 gives 0.4 and lt 4.8
     * gives 0.4.
     */
    private static float fadeInOut(float lt, float dur, float fd) {
        if (lt < fd) return lt / fd;
        if (lt > dur - fd) return Math.max(0f, (dur - lt) / fd);
        return 1f;
    }

    /** 缩放解码图片（≤ maxDim），内存可控。 */
    public static Bitmap decodeScaled(Context ctx, Uri uri, int maxDim) {
        // Decodes in two passes. The first reads bounds only; inSampleSize then doubles while
        // either dimension divided by twice the current sample is still at least maxDim. After the
        // real decode, an exact scale brings the longer side down to maxDim. Example with
        // 4000×3000 and maxDim 1600: sample 2 gives 2000×1500, then scale 0.8 gives 1600×1200. Any
        // exception or failed decode returns null.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decodeBounds(ctx, uri, o);
            int sample = 1;
            while (o.outWidth / (sample * 2) >= maxDim || o.outHeight / (sample * 2) >= maxDim) sample *= 2;
            // New Options, so inJustDecodeBounds is off for the real decode.
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            Bitmap bm;
            try {
                bm = BitmapFactory.decodeStream(in, null, o);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (bm == null) return null;
            float s = Math.min(1f, maxDim / (float) Math.max(bm.getWidth(), bm.getHeight()));
            if (s < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * s), (int) (bm.getHeight() * s), true);
                // The original is recycled only when createScaledBitmap returned a different
                // object.
                if (scaled != bm) bm.recycle();
                return scaled;
            }
            return bm;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills outWidth and outHeight in o without allocating pixels; errors are ignored and leave o
     * as it was.
     */
    private static void decodeBounds(Context ctx, Uri uri, BitmapFactory.Options o) {
        InputStream in = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, o);
        } catch (Exception ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
