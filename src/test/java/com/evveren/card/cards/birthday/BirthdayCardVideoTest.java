/*
 * Slow end-to-end tests of video rendering. readyForm() reuses the activity test's helpers to fill
 * the form and load the recommended images, and tapping generate then opens a progress dialog.
 * Both tests poll with waitFor while rendering proceeds, then inspect the card_*.mp4 that
 * rendered() finds in the cache directory. After a successful render they check its length, audio
 * track, thumbnail and gallery copy; after a cancel they check that the file was removed.
 */
package com.evveren.card.cards.birthday;

import static com.evveren.card.UiSupport.tap;
import static com.evveren.card.UiSupport.tapDialogButton;
import static com.evveren.card.UiSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.evveren.card.UiSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BirthdayCardVideoTest {

    private static BirthdayCardActivity readyForm() {
        BirthdayCardActivity a = BirthdayCardActivityTest.open();
        BirthdayCardActivityTest.fillForm(a);
        tap(a, "使用推荐图片");
        return a;
    }

    private static File rendered(BirthdayCardActivity a) {
        // Returns the first cache file named card_*.mp4, or null when none exists, which is how
        // the cancel test detects the deletion.
        File[] out = a.getCacheDir().listFiles((d, n) -> n.startsWith("card_") && n.endsWith(".mp4"));
        return out.length == 0 ? null : out[0];
    }

    @Test
    public void generateRendersTheTimelineWithMusicAndSavesItToTheGallery() throws Exception {
        BirthdayCardActivity a = readyForm();
        tap(a, "使用推荐音乐");
        tap(a, "生成视频");
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog is captured first, so the wait ends once any other dialog becomes
        // the latest, for up to 600,000 ms.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress, 10 * 60_000);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("贺卡视频已生成 \uD83C\uDFAC", shadowOf(result).getTitle().toString());
        // The result dialog contains no text 背景音乐加载失败, which shows the music was loaded.
        assertTrue(UiSupport.texts(result.getWindow().getDecorView(), "背景音乐加载失败").isEmpty());

        File video = rendered(a);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(video.getAbsolutePath());
        // intro 11.6 s (seven text segments and a 0.4 s hold) + cake 8 s + 8 × 3.5 s + ending 3.5 s
        long planned = 51_100;
        long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        assertTrue("duration " + duration, Math.abs(duration - planned) <= 34);
        assertEquals("yes", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        Bitmap thumb = UiSupport.thumbnails(result.getWindow().getDecorView(), new ArrayList<>()).get(0);
        Set<Integer> colours = new HashSet<>();
        // Sampling every eighth pixel on both axes and requiring more than 20 distinct colours
        // shows the thumbnail is a rendered frame, not a flat fill.
        for (int y = 0; y < thumb.getHeight(); y += 8) for (int x = 0; x < thumb.getWidth(); x += 8) colours.add(thumb.getPixel(x, y));
        assertTrue(colours.size() > 20);

        tapDialogButton(result, "保存到相册");
        assertEquals("已保存到相册：电影/奶糖小屋", ShadowToast.getTextOfLatestToast());
        ContentValues saved = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Movies/奶糖小屋", saved.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        try (InputStream in = a.getContentResolver().openInputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"))) {
            // The gallery copy must match the cache file byte for byte.
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }
        UiSupport.saveOnAndroid9(a, result);
    }

    @Test
    public void cancellingARenderDeletesTheFile() throws Exception {
        BirthdayCardActivity a = readyForm();
        tap(a, "生成视频");
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The file must already exist once the dialog shows 渲染中, so the cancel below has a partial
        // file to delete.
        waitFor(() -> !UiSupport.texts(progress.getWindow().getDecorView(), "渲染中").isEmpty(), 60_000);
        assertTrue(rendered(a).exists());
        tapDialogButton(progress, "取消");
        waitFor(() -> "已取消生成".equals(ShadowToast.getTextOfLatestToast()), 60_000);
        assertNull(rendered(a));
    }
}
