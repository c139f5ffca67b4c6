/*
 * Runs the particle birthday card screen under Robolectric from photo picking to a finished video.
 * withPhotos answers the photo picker with solid-colour images, and generate taps the generate
 * button and waits for the result dialog. duration then reads the rendered particle_*.mp4. One
 * test sets a date, captions, a style and a bundled track, then checks the video's length and the
 * share intent; the other gives a non-MP3 file as music and checks the silent fallback note.
 */
package com.evveren.card.cards.particle;

import static com.evveren.card.UiSupport.find;
import static com.evveren.card.UiSupport.tap;
import static com.evveren.card.UiSupport.tapDialogButton;
import static com.evveren.card.UiSupport.texts;
import static com.evveren.card.UiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evveren.card.UiSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParticleCardVideoTest {

    /**
     * count may be 1 to 3, one colour each. The first image creates the ClipData and later ones
     * are added to it, so count 3 returns red, green and blue 300×400 images, and a fourth would
     * index past colours.
     */
    private static Activity withPhotos(int count) throws Exception {
        Activity a = Robolectric.buildActivity(ParticleBirthdayCardActivity.class).setup().get();
        ((EditText) find(a, "输入 TA 的昵称")).setText("小明");
        tap(a, "＋ 添加照片");
        // The tap must have started the picker for a result, and answering that same intent
        // delivers the ClipData back to the activity.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        Intent result = new Intent();
        for (int i = 0; i < count; i++) {
            Uri u = UiSupport.image(a.getCacheDir(), "p" + i + ".jpg", colours[i], 300, 400);
            if (i == 0) result.setClipData(ClipData.newRawUri("", u));
            else result.getClipData().addItem(new ClipData.Item(u));
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        UiSupport.idle();
        return a;
    }

    private static AlertDialog generate(Activity a) throws Exception {
        tap(a, "生成祝福视频");
        // The dialog shown right after the tap is taken as the progress dialog. Once a different
        // dialog is the latest, rendering has ended, and the title check then requires the success
        // dialog.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress, 10 * 60_000);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("祝福视频已生成 🎬", shadowOf(result).getTitle().toString());
        return result;
    }

    private static long duration(Activity a) {
        // Uses the first matching file, so out[0] fails the test when none exists. It also demands
        // an audio track, so even the silent fallback video must carry one.
        File[] out = a.getCacheDir().listFiles((d, n) -> n.startsWith("particle_") && n.endsWith(".mp4"));
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(out[0].getAbsolutePath());
        assertEquals("yes", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        return Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    @Test
    public void generateRendersThePhotosWithMusicAndSharesTheGalleryCopy() throws Exception {
        Activity a = withPhotos(3);
        tap(a, "点击选择月 / 日");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 is March, which gives 3 月 5 日 in the intro
        // text.
        picker.updateDate(2001, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        List<TextView> captions = texts(a.getWindow().getDecorView(), "张的祝福语");
        for (int i = 0; i < 3; i++) captions.get(i).setText("第" + (i + 1) + "张：生日快乐");
        ((View) find(a, "蓝色水晶").getParent()).performClick();
        find(a, "蓝色水晶  ✓");
        tap(a, "🎵 Celebrate");
        AlertDialog result = generate(a);
        assertTrue(texts(result.getWindow().getDecorView(), "背景音乐加载失败").isEmpty());
        // intro 7.65 s (countdown, greeting, "小明 · 3 月 5 日", 0.4 s hold) + cake 9 s + 3 × 3.6 s + ending 5 s,
        // less at most one frame: frames carry the time they were posted, never earlier than planned.
        long duration = duration(a);
        // 7 650 + 9 000 + 10 800 + 5 000 = 32 450 ms; the 34 ms subtracted is the one frame of
        // slack.
        assertTrue("duration " + duration, duration >= 32_450 - 34);

        tapDialogButton(result, "分享");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        // The shared stream must be MediaStore video row 1, the gallery copy rather than the cache
        // file.
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        UiSupport.saveOnAndroid9(a, result);
    }

    @Test
    public void anUnreadableTrackGivesASilentVideoWithItsNote() throws Exception {
        Activity a = withPhotos(1);
        File notMusic = new File(a.getCacheDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(notMusic)) {
            out.write("no music here".getBytes());
        }
        tap(a, "📁 使用本地音乐");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notMusic)));
        UiSupport.idle();
        AlertDialog result = generate(a);
        assertEquals(1, texts(result.getWindow().getDecorView(), "背景音乐加载失败，已按静音生成：").size());
        // The thumbnail is the frame at 0.5 s: the encoder's codec-config buffer takes no time of its own.
        assertEquals(1, UiSupport.thumbnails(result.getWindow().getDecorView(), new ArrayList<>()).size());
        // intro 7.65 s + cake 9 s + one photo 3.6 s + ending 5 s
        assertTrue(duration(a) >= 25_250 - 34);
    }
}
