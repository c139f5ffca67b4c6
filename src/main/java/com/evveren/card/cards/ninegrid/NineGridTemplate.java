/*
 * One nine-grid template read from the plain index file assets/ninegrid/templates.txt. Each line
 * holds a title, a thumbnail and nine cells separated by "|": a cell is either "photo" (a slot the
 * user fills) or the file name of a template tile. File names are relative to assets/ninegrid/.
 */
package com.evveren.card.cards.ninegrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** 九宫格模板：标题、缩略图、9 个格子（照片位或模板图块）。 */
public final class NineGridTemplate {
    private static final String DIR = "ninegrid/";
    private static final String INDEX = DIR + "templates.txt";
    private static final String SLOT = "photo";

    public final String title;
    public final int slotCount;
    private final String thumb;
    /** Nine cells in reading order; null marks a photo slot. */
    private final String[] cells;

    private NineGridTemplate(String title, String thumb, String[] cells) {
        this.title = title;
        this.thumb = thumb;
        this.cells = cells;
        int n = 0;
        for (String c : cells) if (c == null) n++;
        this.slotCount = n;
    }

    public String thumbPath() {
        return DIR + thumb;
    }

    /** 第 k 格的模板图块路径；照片位返回 null。 */
    public String cellPath(int k) {
        return cells[k] == null ? null : DIR + cells[k];
    }

    boolean isSlot(int k) {
        return cells[k] == null;
    }

    /** 读取全部模板；索引读不到时返回空列表，格式不对的行跳过。 */
    public static List<NineGridTemplate> load(Context context) {
        List<NineGridTemplate> out = new ArrayList<>();
        try (InputStream in = context.getAssets().open(INDEX)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\|");
                if (parts.length != 11) continue;
                String[] cells = new String[9];
                for (int k = 0; k < 9; k++) {
                    String c = parts[2 + k].trim();
                    cells[k] = SLOT.equals(c) ? null : c;
                }
                out.add(new NineGridTemplate(parts[0].trim(), parts[1].trim(), cells));
            }
        } catch (Exception e) {
            out.clear();
        }
        return out;
    }

    /** 按 sizeHint 降采样解码 assets 图片，失败返回 null。 */
    public static Bitmap readBitmap(Context context, String assetPath, int sizeHint) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getAssets().open(assetPath)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            int max = Math.max(bounds.outWidth, bounds.outHeight);
            while (max / (sample * 2) >= sizeHint) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in = context.getAssets().open(assetPath)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
