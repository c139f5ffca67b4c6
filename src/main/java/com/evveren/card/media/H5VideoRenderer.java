/*
 * Entry point the particle card calls: decodes the picked photo URIs into the config's bitmaps,
 * keeping each caption with its photo, then hands the filled config to ParticleVideoRenderer.
 */
package com.evveren.card.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 粒子贺卡渲染入口：按 imageUris 顺序解码照片，再交给 ParticleVideoRenderer。 */
public final class H5VideoRenderer {
    /**
     * Longest photo edge after decoding; the renderer fits photos into a 920 × 1500 box.
     */
    private static final int PHOTO_MAX_DIM = 1440;

    private H5VideoRenderer() {
    }

    /** 在后台线程调用；调用方在结束后回收 cfg.images。 */
    public static ParticleVideoRenderer.Result render(Context ctx, ParticleVideoRenderer.Config cfg, File outFile,
                                                      ParticleVideoRenderer.Progress progress) throws Exception {
        // A photo that cannot be decoded is dropped together with its caption, so the remaining
        // captions stay paired with their photos.
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < cfg.imageUris.size(); i++) {
            Uri uri = cfg.imageUris.get(i);
            Bitmap bmp = ParticleVideoRenderer.decodeScaled(ctx, uri, PHOTO_MAX_DIM);
            if (bmp == null) continue;
            cfg.images.add(bmp);
            captions.add(i < cfg.captions.size() ? cfg.captions.get(i) : "");
        }
        cfg.captions.clear();
        cfg.captions.addAll(captions);
        return ParticleVideoRenderer.render(ctx, cfg, outFile, progress);
    }
}
