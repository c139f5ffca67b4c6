/*
 * Runs H5VideoRenderer.render on ParticleVideoRenderer.Config objects and checks what it leaves
 * behind. The renderer decodes the image URIs into cfg.images and prunes cfg.captions to match, so
 * the first test can cancel at once and still inspect both lists. The second test renders a whole
 * video with a hidden caption and samples its frames through MediaMetadataRetriever. It looks for
 * the photo at a height that only a layout without a caption reaches.
 */
package com.evveren.card.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.evveren.card.UiSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H5VideoRendererTest {

    @Test
    public void decodesThePhotosInOrderAndDropsTheCaptionOfOneThatCannotBeRead() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File broken = new File(ctx.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a photo".getBytes());
        }
        ParticleVideoRenderer.Config cfg = new ParticleVideoRenderer.Config();
        cfg.imageUris.add(UiSupport.image(ctx.getCacheDir(), "a.png", Color.RED, 40, 60));
        cfg.imageUris.add(Uri.fromFile(broken));
        // 2000×3000 must be scaled so its long side is 1440, which gives 960×1440.
        cfg.imageUris.add(UiSupport.image(ctx.getCacheDir(), "b.png", Color.BLUE, 2000, 3000));
        cfg.captions.addAll(List.of("红", "坏", "蓝"));
        try {
            // Cancelled at once: only the decoding step matters here.
            H5VideoRenderer.render(ctx, cfg, new File(ctx.getCacheDir(), "out.mp4"), new ParticleVideoRenderer.Progress() {
                @Override public void onProgress(int percent) { }
                @Override public boolean cancelled() { return true; }
            });
        } catch (Exception expected) {
            // 已取消, or no encoder on this host
        }
        // The unreadable middle file is dropped together with its caption 坏, leaving red and then
        // blue in their first order.
        assertEquals(2, cfg.images.size());
        assertEquals(Color.RED, cfg.images.get(0).getPixel(5, 5));
        Bitmap second = cfg.images.get(1);
        assertEquals(Color.BLUE, second.getPixel(5, 5));
        assertEquals(1440, Math.max(second.getWidth(), second.getHeight()));
        assertEquals(List.of("红", "蓝"), cfg.captions);
    }

    /**
     * Uses thresholds rather than an exact colour, since the sampled frames have been scaled and
     * compressed.
     */
    private static boolean red(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    @Test
    public void aHiddenCaptionIsNotDrawnAndLeavesThePhotoItsFullHeight() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ParticleVideoRenderer.Config cfg = new ParticleVideoRenderer.Config();
        cfg.imageUris.add(UiSupport.image(ctx.getCacheDir(), "tall.png", Color.RED, 100, 1000));
        cfg.captions.add("生日快乐");
        cfg.hideCaption = true;
        File out = new File(ctx.getCacheDir(), "hidden.mp4");
        ParticleVideoRenderer.Result result = H5VideoRenderer.render(ctx, cfg, out, null);
        // Frames are stored at a quarter size. The photo's frames show red at its centre (y 960 of
        // 1920); with no caption it starts at y 390, and a caption above it would push it to 490.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(out.getAbsolutePath());
        boolean shown = false, fullHeight = false;
        // Steps through the whole length in steps of 100 000 µs, which is 0.1 s.
        for (long us = 0; us < result.durationMs * 1000; us += 100_000) {
            Bitmap frame = mmr.getFrameAtTime(us);
            // Both coordinates are divided by 4 for the quarter-size frames; x 135 is 540 at full
            // size.
            if (!red(frame.getPixel(135, 960 / 4))) continue;
            shown = true;
            // y 440 lies between 390, the photo's top with no caption, and 490, its top below a
            // caption. Red there in any frame shows that the photo kept its full height.
            fullHeight |= red(frame.getPixel(135, 440 / 4));
        }
        mmr.release();
        assertTrue(shown);
        assertTrue(fullHeight);
    }
}
