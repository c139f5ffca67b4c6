/*
 * Checks ImageTools.copyCompressedImage on JPEGs generated in the cache directory. An upright
 * image within limits must come back byte for byte, and an EXIF-rotated one must be re-encoded
 * with width and height swapped. An overlong image must be scaled to a 4096-pixel width, and bytes
 * that are not an image must raise IllegalArgumentException with the shown message.
 */
package com.evveren.card.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import com.evveren.card.UiSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private byte[] jpeg(String name, int w, int h) throws Exception {
        return Files.readAllBytes(new File(UiSupport.image(ctx.getCacheDir(), name, Color.GREEN, w, h).getPath()).toPath());
    }

    /**
     * Passes the bytes as a stream under the name picked/photo.jpg and reads the copy back through
     * the returned Uri's path, so the result must point to a local file.
     */
    private byte[] copy(byte[] data) throws Exception {
        Uri out = ImageTools.copyCompressedImage(ctx, new ByteArrayInputStream(data), "picked/photo.jpg");
        return Files.readAllBytes(new File(out.getPath()).toPath());
    }

    @Test
    public void keepsAnUprightSmallJpegByteForByte() throws Exception {
        byte[] original = jpeg("upright.jpg", 300, 400);
        assertArrayEquals(original, copy(original));
    }

    @Test
    public void turnsARotatedPhotoUprightAndShrinksAnOversizedOne() throws Exception {
        Uri rotated = UiSupport.image(ctx.getCacheDir(), "rotated.jpg", Color.GREEN, 300, 400);
        ExifInterface exif = new ExifInterface(rotated.getPath());
        // Orientation 90 on a 300×400 image means it shows as 400×300, which the decoded copy must
        // match.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] original = Files.readAllBytes(new File(rotated.getPath()).toPath());
        byte[] copied = copy(original);
        assertFalse(Arrays.equals(original, copied));
        Bitmap upright = BitmapFactory.decodeByteArray(copied, 0, copied.length);
        assertEquals(400, upright.getWidth());
        assertEquals(300, upright.getHeight());

        // 5000×40 is over the 4096 limit on its long side, so the copy must come back 4096 wide.
        byte[] wide = copy(jpeg("wide.jpg", 5000, 40));
        Bitmap shrunk = BitmapFactory.decodeByteArray(wide, 0, wide.length);
        assertEquals(4096, shrunk.getWidth());
    }

    @Test
    public void refusesDataThatIsNoImage() throws Exception {
        try {
            copy("hello".getBytes());
            // fail() throws AssertionError, which the catch below does not take, so the test fails
            // when no exception comes.
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("图片无法解码", e.getMessage());
        }
    }
}
