/*
 * Imports images picked through content URIs: keeps read access, reads size and name metadata, and
 * turns an input stream into a file in the app cache that card screens can load by file URI.
 * copyCompressedImage copies the stream to a temporary file, probes its bounds, real format and
 * EXIF orientation, then either moves that file into place unchanged or decodes, turns upright,
 * downsizes and re-encodes it. The temporary file is deleted on every exit, and read or decode
 * failures surface as exceptions.
 */
package com.evveren.card.domain;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/** 图片选择/持久化/压缩 工具：保留持久读取授权、复制压缩图到 cache。 */
public final class ImageTools {
    private ImageTools() {
    }

    /** 尝试持久化 URI 读取授权。 */
    public static void persistUri(Context context, Intent data, Uri uri) {
        try {
            // Only the read-grant bit of the result Intent is kept; any failure to persist it is
            // swallowed below.
            int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            context.getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (Exception ignored) {
            // 部分 Provider 不支持持久授权。
        }
    }

    /**
     * Returns the provider-reported byte count, or 0 when the query fails, returns no row or lacks
     * a size column, so 0 means unknown rather than empty.
     */
    public static long fileSize(Context context, Uri uri) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0) {
                    return c.getLong(idx);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0L;
    }

    public static String displayName(Context context, Uri uri) {
        if (uri == null) {
            return "未选择";
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    return c.getString(idx);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Falls back to the URI's last path segment when the provider gives no name.
        return uri.getLastPathSegment();
    }

    /** 将输入流写入缓存并校验；≤4096、格式可识别且方向正常时直接复用，否则抽样解码后高质量重编码。 */
    public static Uri copyCompressedImage(Context context, InputStream inputStream, String displayName) throws Exception {
        // nanoTime keeps separate imports from sharing a temp file, and only the last name segment
        // of displayName is used, so it cannot add directories.
        File input = new File(context.getCacheDir(), "source_" + System.nanoTime() + "_" + fileNamePart(displayName));
        try {
            FileOutputStream output = new FileOutputStream(input);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // The caller's stream is read to the end but not closed here.
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
            }
        } catch (Exception e) {
            input.delete();
            throw e;
        }
        Bitmap source = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(input.getAbsolutePath(), bounds);
            // A bounds-only decode leaves width and height non-positive when the data is not a
            // decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                input.delete();
                throw new IllegalArgumentException("图片无法解码");
            }

            int max = Math.max(bounds.outWidth, bounds.outHeight);
            int fileType = sniffImageType(input);
            boolean normalOrientation = isOrientationNormal(input.getAbsolutePath());
            // Fast path: a JPEG or PNG no larger than 4096 on its long edge and needing no
            // rotation is kept byte for byte, avoiding a lossy re-encode.
            if (max <= 4096 && fileType != 0 && normalOrientation) {
                File direct = new File(context.getCacheDir(), "card_image_" + System.nanoTime()
                        + (fileType == 2 ? ".png" : ".jpg"));
                // If the rename fails the bytes are copied instead and the source removed.
                if (!input.renameTo(direct)) {
                    copyFile(input, direct);
                    input.delete();
                }
                return Uri.fromFile(direct);
            }

            int sampleSize = 1;
            // Halves resolution until the long edge fits 8192; e.g. 20000 px tries 1 and 2,
            // stopping at 4 (5000 px).
            while (max / sampleSize > 8192) {
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            source = BitmapFactory.decodeFile(input.getAbsolutePath(), options);
            if (source == null) {
                input.delete();
                throw new IllegalArgumentException("图片无法解码");
            }
            source = upright(source, input.getAbsolutePath());

            int largestEdge = Math.max(source.getWidth(), source.getHeight());
            // Sampling only goes in powers of two, so an exact resize to 4096 follows; e.g.
            // 5000x3000 gives ratio 0.8192 and 4096x2458.
            if (largestEdge > 4096) {
                float ratio = 4096f / largestEdge;
                int outWidth = Math.max(1, Math.round(source.getWidth() * ratio));
                int outHeight = Math.max(1, Math.round(source.getHeight() * ratio));
                Bitmap scaled = Bitmap.createScaledBitmap(source, outWidth, outHeight, true);
                // createScaledBitmap may return the same object, which must not be recycled while
                // still in use.
                if (scaled != source) {
                    source.recycle();
                }
                source = scaled;
            }

            // Bitmaps with alpha go to PNG so transparency survives; others go to JPEG at quality
            // 100.
            boolean hasAlpha = source.hasAlpha();
            File output = new File(context.getCacheDir(), "card_image_" + System.nanoTime() + (hasAlpha ? ".png" : ".jpg"));
            FileOutputStream stream = new FileOutputStream(output);
            try {
                source.compress(hasAlpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
            } finally {
                stream.close();
            }
            return Uri.fromFile(output);
        } finally {
            try {
                if (source != null && !source.isRecycled()) {
                    source.recycle();
                }
            } finally {
                // On the fast path the file was already renamed or deleted, so this delete has
                // nothing left to remove there.
                input.delete();
            }
        }
    }

    /** 只取名称中最后一个路径分隔符之后的部分。 */
    private static String fileNamePart(String name) {
        // String.valueOf turns null into the text null, so a missing name still yields a part;
        // e.g. a/b\c.jpg gives c.jpg.
        String n = String.valueOf(name);
        int cut = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        return n.substring(cut + 1);
    }

    /** 固定 magic bytes 判定源文件真实格式（不信扩展名）。 */
    private static int sniffImageType(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] h = new byte[12];
            // Returns 1 for JPEG, 2 for PNG and 0 for anything else or on a read error; one read
            // may return fewer than 12 bytes, so each check tests the count first.
            int n = in.read(h);
            if (n >= 3 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8 && (h[2] & 0xFF) == 0xFF) {
                return 1; // JPEG
            }
            if (n >= 4 && (h[0] & 0xFF) == 0x89 && h[1] == 0x50 && h[2] == 0x4E && h[3] == 0x47) {
                return 2; // PNG
            }
            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** EXIF Orientation 是否为 0（未定义）或 1（正向）。 */
    private static boolean isOrientationNormal(String path) {
        try {
            // Below API 24 every image counts as not upright, which sends it through the re-encode
            // path.
            if (Build.VERSION.SDK_INT < 24) {
                return false;
            }
            // A missing tag reads as 0 and is treated as upright.
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            return o == 0 || o == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /** Applies the EXIF orientation: 3, 6 and 8 rotate, 2, 4, 5 and 7 mirror as well. */
    private static Bitmap upright(Bitmap b, String path) {
        int o;
        try {
            o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (Exception e) {
            return b;
        }
        Matrix m = new Matrix();
        switch (o) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break;
            default: return b;
        }
        Bitmap turned = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (turned != b) {
            b.recycle();
        }
        return turned;
    }

    private static void copyFile(File src, File dest) throws Exception {
        // Used when the rename in copyCompressedImage fails.
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
