/*
 * Saves the nine exported cell images, in order, into the shared image collection under
 * Pictures/奶糖小屋, and shares a saved set with one multi-image intent. On API 29+ each row is
 * pending while it is written, as the video cards do; below that the media scanner indexes it.
 */
package com.evveren.card.cards.ninegrid;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.OutputStream;
import java.util.ArrayList;

/** 九宫格导出：9 张图按顺序存入相册，并可一次分享 9 张。 */
public final class NineGridExporter {

    public static final class Result {
        /** Saved images in grid order. */
        public final ArrayList<Uri> uris;
        /** Failure text; null on success. */
        public final String error;

        Result(ArrayList<Uri> uris, String error) {
            this.uris = uris;
            this.error = error;
        }

        public boolean ok() {
            return error == null;
        }
    }

    private NineGridExporter() {
    }

    public static Result save(Context context, Bitmap[] nine, String title) {
        ArrayList<Uri> uris = new ArrayList<>();
        long stamp = System.currentTimeMillis();
        try {
            for (int k = 0; k < nine.length; k++) {
                ContentValues values = new ContentValues();
                // The position comes last in the name, so the nine sort in grid order.
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "九宫格-" + title + "-" + stamp + "-" + (k + 1) + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/奶糖小屋");
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                }
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IllegalStateException("无法创建图片文件");
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    if (out == null) throw new IllegalStateException("图片写入失败");
                    nine[k].compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                if (Build.VERSION.SDK_INT < 29) {
                    MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, new String[]{"image/jpeg"}, null);
                } else {
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    context.getContentResolver().update(uri, values, null, null);
                }
                uris.add(uri);
            }
            return new Result(uris, null);
        } catch (Exception e) {
            return new Result(uris, "保存失败：" + e.getMessage());
        }
    }

    public static void share(Context context, ArrayList<Uri> uris, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享九宫格：" + title));
    }
}
