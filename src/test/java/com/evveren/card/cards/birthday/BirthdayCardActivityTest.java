/*
 * Robolectric tests that drive BirthdayCardActivity through its views. open() builds a fully
 * set-up activity, and fillForm() enters a celebrant name, a birthday through the date picker and
 * a sender name; each test then taps labels and checks toasts, dialogs and thumbnails. Images are
 * judged by their centre pixel with a small per-channel tolerance rather than by exact equality.
 * The draft test needs state written by one activity instance to be read by a second instance
 * built later in the same test. open() and fillForm() are package-visible so that
 * BirthdayCardVideoTest can reuse them.
 */
package com.evveren.card.cards.birthday;

import static com.evveren.card.UiSupport.find;
import static com.evveren.card.UiSupport.tap;
import static com.evveren.card.UiSupport.tapDialogButton;
import static com.evveren.card.UiSupport.texts;
import static com.evveren.card.UiSupport.thumbnails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.EditText;

import com.evveren.card.UiSupport;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BirthdayCardActivityTest {

    /**
     * setup() runs create, start and resume and makes the activity visible, so the view tree
     * exists before any label lookup.
     */
    static BirthdayCardActivity open() {
        return Robolectric.buildActivity(BirthdayCardActivity.class).setup().get();
    }

    /**
     * The birthday is set only through the picker the activity opens, so the activity's own date
     * callback fills the field; the two names are typed directly.
     */
    static void fillForm(Activity a) {
        ((EditText) find(a, "输入寿星名字")).setText("小明");
        tap(a, "点击选择月 / 日");
        // The latest dialog must be the picker opened by the tap just above; any other dialog here
        // makes the cast throw.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2001, 2, 5) is 5 March, which later shows as "03 月
        // 05 日"; the year never appears in the assertions.
        picker.updateDate(2001, 2, 5);
        // Clicking the positive button is what hands the chosen date to the activity.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ((EditText) find(a, "你的名字")).setText("小红");
    }

    private static int centre(Bitmap b) {
        // Integer halves pick the middle pixel; for a 60 × 80 bitmap this is (30, 40).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static boolean near(int expected, int actual) {
        // Red, green and blue must each differ by at most 11, and alpha is ignored: an expected
        // red of 0x1E (30) accepts 41 but not 42.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    @Test
    public void previewShowsTheFormAsQrSavesItAndTheDraftSurvivesReopening() throws Exception {
        BirthdayCardActivity a = open();
        fillForm(a);
        // One tap of this button yields the fixed blessing below, and that blessing must sit in an
        // editable field.
        tap(a, "\uD83D\uDD01 换一条");
        String blessing = "成长不期而遇，生日如期而至，愿你遍历山河，仍觉人间值得！";
        assertTrue(find(a, blessing) instanceof EditText);

        tap(a, "预览");
        // The preview title reports that the draft was saved, which is what lets the second
        // activity at the end restore the form.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("贺卡预览 · 草稿已保存", shadowOf(dialog).getTitle().toString());
        // The first thumbnail found under the dialog's decor view is taken to be the QR code.
        Bitmap qr = thumbnails(dialog.getWindow().getDecorView(), new ArrayList<>()).get(0);
        // getPixels copies ARGB values row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects; HybridBinarizer thresholds them, and QRCodeReader throws if
        // no code is found, which fails the test.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // The payload is four newline-separated lines: the card title, then the name and the
        // zero-padded month and day joined by " | ", then the sender, then the blessing.
        assertEquals("生日贺卡\n小明 | 03 月 05 日\n小红\n" + blessing, decoded);

        tapDialogButton(dialog, "保存二维码");
        assertEquals("二维码已保存到 Pictures/生日贺卡", ShadowToast.getTextOfLatestToast());
        // The first insert recorded by the shadow resolver carries the values the save passed to
        // MediaStore.
        ContentValues saved = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/生日贺卡", saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // Row id 1 is read back as the image the save wrote, and its decoded width must be 640
        // pixels.
        try (InputStream in = a.getContentResolver().openInputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"))) {
            assertEquals(640, BitmapFactory.decodeStream(in).getWidth());
        }

        // A second, independent activity shares no objects with the first, so the name, date and
        // blessing checked below can only come from the saved draft.
        BirthdayCardActivity again = open();
        assertFalse(texts(again.getWindow().getDecorView(), "小明").isEmpty());
        assertFalse(texts(again.getWindow().getDecorView(), "03 月 05 日").isEmpty());
        assertEquals(blessing, ((EditText) find(again, blessing)).getText().toString());
    }

    @Test
    public void recommendedImagesLoadEightCompressedCopiesAndTheNextGroupSwapsThem() {
        BirthdayCardActivity a = open();
        tap(a, "使用推荐图片");
        // The toast names which recommended set was loaded; eight rows carry text containing ".
        // card_image_", and eight thumbnails are shown.
        assertEquals("已载入男生推荐图片", ShadowToast.getTextOfLatestToast());
        View root = a.getWindow().getDecorView();
        assertEquals(8, texts(root, ". card_image_").size());
        List<Bitmap> boys = thumbnails(root, new ArrayList<>());
        assertEquals(8, boys.size());
        assertTrue(near(0xFF1E5AA8, centre(boys.get(0))));

        // The same root is searched again because the swap updates the list in place; the new
        // set's first thumbnail must match a different colour.
        tap(a, "换一组推荐");
        assertEquals("已载入女生推荐图片", ShadowToast.getTextOfLatestToast());
        List<Bitmap> girls = thumbnails(root, new ArrayList<>());
        assertEquals(8, girls.size());
        assertTrue(near(0xFFD6336C, centre(girls.get(0))));
    }

    @Test
    public void localPicksStopAtEightAndRowsMoveAndRemove() throws Exception {
        BirthdayCardActivity a = open();
        tap(a, "\uD83D\uDCF7 选择本地图片");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Nine colours are offered, one more than the eight-photo cap, so the result overflows by
        // exactly one.
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.BLACK, Color.WHITE};
        Intent result = new Intent();
        for (int i = 0; i < colours.length; i++) {
            Uri u = UiSupport.image(a.getCacheDir(), "pick" + i + ".jpg", colours[i], 60, 80);
            // The ClipData is created from the first URI with an empty label, and every later URI
            // is appended as another item.
            if (result.getClipData() == null) result.setClipData(ClipData.newRawUri("", u));
            else result.getClipData().addItem(new ClipData.Item(u));
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        UiSupport.idle();
        View root = a.getWindow().getDecorView();
        assertEquals(8, thumbnails(root, new ArrayList<>()).size());

        // The first row's move-down control swaps rows 0 and 1, so green now leads and red
        // follows.
        texts(root, "\u25BC").get(0).performClick();
        List<Bitmap> moved = thumbnails(root, new ArrayList<>());
        assertTrue(near(Color.GREEN, centre(moved.get(0))));
        assertTrue(near(Color.RED, centre(moved.get(1))));
        // The first row's delete control removes green, leaving seven rows with red on top.
        texts(root, "\uD83D\uDDD1").get(0).performClick();
        List<Bitmap> left = thumbnails(root, new ArrayList<>());
        assertEquals(7, left.size());
        assertTrue(near(Color.RED, centre(left.get(0))));

        // The photo picker cancels a cap below 2, so the one slot left still asks for 2.
        tap(a, "\uD83D\uDCF7 选择本地图片");
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The default of 0 means a missing extra fails the assertion rather than passing silently.
        assertEquals(2, pick.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
    }

    @Test
    public void generateRefusesAnIncompleteForm() {
        BirthdayCardActivity a = open();
        fillForm(a);
        EditText name = (EditText) find(a, "小明");
        // Each step below fixes the previous fault, so the toasts follow the checks in order: name
        // present, name length, date, then photo count.
        name.setText("");
        tap(a, "生成视频");
        assertEquals("请填写寿星昵称", ShadowToast.getTextOfLatestToast());
        assertTrue(name.isFocused());

        // This name is 17 characters, one past the 16 allowed.
        name.setText("一二三四五六七八九十一二三四五六七");
        tap(a, "生成视频");
        assertEquals("寿星昵称最多 16 个字符", ShadowToast.getTextOfLatestToast());

        name.setText("小明");
        EditText birthday = (EditText) find(a, "03 月 05 日");
        // The birthday field is typed over directly here, and 30 February fails the date check.
        birthday.setText("02 月 30 日");
        tap(a, "生成视频");
        assertEquals("生日日期不正确", ShadowToast.getTextOfLatestToast());

        // 29 February passes because no year is entered, and the next message is the photo count:
        // zero of the eight required, since no images were loaded.
        birthday.setText("02 月 29 日");
        tap(a, "生成视频");
        assertEquals("请选满 8 张照片（当前 0 张）", ShadowToast.getTextOfLatestToast());
    }

    /** Reports every file as 70 MB, past the 60 MB cap. */
    public static class LargeFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort are ignored; every query returns one row whose display
         * name is the URI's last segment and whose size is 70 × 1024 × 1024 = 73,400,320 bytes.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{u.getLastPathSegment(), 70L * 1024 * 1024});
            return c;
        }
        /**
         * Every URI reports audio/mpeg, including the .m4a recording used below.
         */
        @Override public String getType(Uri u) { return "audio/mpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void musicChoicesShowTheirNameAndLargeFilesAreRefused() {
        Robolectric.setupContentProvider(LargeFiles.class, "large.files");
        BirthdayCardActivity a = open();
        tap(a, "使用推荐音乐");
        find(a, "已选择：生日快乐纯音乐");
        tap(a, "换一首");
        // Each tap of 换一首 moves to another recommended track; these find calls act as the
        // assertions on the shown name.
        find(a, "已选择：happy birthday-8bit");

        tap(a, "本地音乐");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://large.files/song.mp3")));
        // The oversize music pick is refused, and the previously chosen recommended track stays
        // selected.
        assertEquals("音乐文件不能超过 60 MB", ShadowToast.getTextOfLatestToast());
        find(a, "已选择：happy birthday-8bit");

        tap(a, "选择录音");
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://large.files/voice.m4a")));
        // The recording path applies the same limit with its own message and leaves no recording
        // selected.
        assertEquals("录音文件不能超过 60 MB", ShadowToast.getTextOfLatestToast());
        find(a, "未选择录音");
    }

    @Test
    public void playButtonDrivesTheSeekBarThroughTheChosenTrack() {
        BirthdayCardActivity a = open();
        tap(a, "使用推荐音乐");
        TextView play = find(a, "\u25B6");
        play.performClick();
        UiSupport.idle();
        // Preparing happens after the click, so the idle call comes before the toast and seek bar
        // are checked.
        assertEquals("正在准备：生日快乐纯音乐", ShadowToast.getTextOfLatestToast());
        SeekBar bar = seekBar(a.getWindow().getDecorView());
        // The bar's range must lie between 4,000 and 4,199.
        assertTrue("max " + bar.getMax(), bar.getMax() >= 4000 && bar.getMax() < 4200);
        assertEquals("\u23F8", play.getText().toString());
        // Advancing the main looper clock by 1,200 ms must move progress to at least 800, which
        // leaves room for the update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(bar.getProgress() >= 800);

        play.performClick();
        assertEquals("\u25B6", play.getText().toString());
        play.performClick();
        // After pause and resume, five seconds exceeds the bar's range of under 4,200 ms, so
        // playback ends, the icon returns to play and progress resets to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("\u25B6", play.getText().toString());
        assertEquals(0, bar.getProgress());
    }

    private static SeekBar seekBar(View v) {
        // Depth-first search in child order that returns the first SeekBar, or null when the tree
        // has none.
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SeekBar s = seekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}
