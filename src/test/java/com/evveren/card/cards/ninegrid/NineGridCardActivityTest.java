/*
 * Robolectric tests of NineGridCardActivity that work through its NineGridPreview. Helpers find
 * views depth-first, pick a template from the horizontal strip, dispatch synthetic touches at cell
 * centres of a 3 × 3 grid, and answer the image picker with a generated two-colour PNG. drawCell
 * renders a single cell into a 90 × 90 bitmap, so a crop change shows up as a different centre
 * pixel. The tests cover template labels, placing and dragging a photo, a vertical drag inside the
 * scrolling page, export with its empty-slot prompt and nine MediaStore inserts, leaving during
 * export, and a share tapped twice.
 */
package com.evveren.card.cards.ninegrid;

import static com.evveren.card.UiSupport.find;
import static com.evveren.card.UiSupport.tap;
import static com.evveren.card.UiSupport.tapDialogButton;
import static com.evveren.card.UiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.evveren.card.UiSupport;
import com.evveren.card.domain.AppTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NineGridCardActivityTest {

    /**
     * Pre-order depth-first search that may return the root itself, and null when no view of the
     * type exists.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static NineGridPreview preview(Activity a) {
        return first(a.getWindow().getDecorView(), NineGridPreview.class);
    }

    private static void selectTemplate(Activity a, int index) {
        HorizontalScrollView strip = first(a.getWindow().getDecorView(), HorizontalScrollView.class);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(index).performClick();
        UiSupport.idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0, and the coordinates are in the target view's own
        // space because the event is dispatched to it directly; recycle returns the event to the
        // pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses at (x, y), moves a fifth of the way, then the rest, and lifts. */
    private static void drag(View v, float x, float y, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // The first move covers a fifth of the offset; for a dx of 200 that is 40 px, followed by
        // the remaining 160.
        touch(v, MotionEvent.ACTION_MOVE, x + dx / 5, y + dy / 5);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static float cellCentre(NineGridPreview p, int cell, boolean column) {
        // Cells are square with side width / 3, so rows use the same step: for cell 4 on a 900 px
        // view both centres are (1 + 0.5) × 300 = 450, and cell 2 gives column 750 and row 150.
        float step = p.getWidth() / 3f;
        return ((column ? cell % 3 : cell / 3) + 0.5f) * step;
    }

    private static void placePhoto(Activity a, int cell, int left, int right) throws Exception {
        // The default photo is 400 × 200, wider than tall, so its left half gets the first colour.
        placePhoto(a, cell, left, right, 400, 200);
    }

    /** Taps the cell and answers the picker with a photo whose left (if tall, top) half is first, the rest second. */
    private static void placePhoto(Activity a, int cell, int first, int second, int w, int h) throws Exception {
        NineGridPreview p = preview(a);
        // A press and release at the cell's centre taps the slot, which starts the picker read on
        // the next line.
        touch(p, MotionEvent.ACTION_DOWN, cellCentre(p, cell, true), cellCentre(p, cell, false));
        touch(p, MotionEvent.ACTION_UP, cellCentre(p, cell, true), cellCentre(p, cell, false));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(second);
        Paint half = new Paint();
        half.setColor(first);
        // For a wide image the rect covers x from 0 to w/2 over the full height; for a tall or
        // square one it covers y from 0 to h/2 over the full width, so a 200 × 400 image gets its
        // top 200 rows coloured.
        new Canvas(b).drawRect(0, 0, w > h ? w / 2 : w, w > h ? h : h / 2, half);
        // A per-cell file name keeps photos for different cells from overwriting one another.
        java.io.File f = new java.io.File(a.getCacheDir(), "photo" + cell + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless and ignores the quality value, so the two colours stay exact.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        UiSupport.idle();
    }

    private static int drawnCentre(NineGridPreview p, int cell) {
        // The cell is drawn at the origin with side 90, so (45, 45) is its centre.
        Bitmap out = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        p.drawCell(new Canvas(out), cell, 0, 0, 90, false);
        return out.getPixel(45, 45);
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    @Test
    public void templatesLoadAndSelectingOneShowsItsTitleAndSlots() {
        Activity a = Robolectric.buildActivity(NineGridCardActivity.class).setup().get();
        find(a, "已选：满格生日 · 9 个照片位");
        find(a, "已放 0 / 9 张");
        selectTemplate(a, 1);
        find(a, "已选：蛋糕十字 · 5 个照片位");
        find(a, "已放 0 / 5 张");
    }

    @Test
    public void aPickedPhotoLandsInTheTappedSlotAndADragShiftsItsCrop() throws Exception {
        Activity a = Robolectric.buildActivity(NineGridCardActivity.class).setup().get();
        NineGridPreview p = preview(a);
        placePhoto(a, 4, Color.RED, Color.BLUE);
        find(a, "已放 1 / 9 张");
        // An empty cell draws the theme's alternate surface colour exactly, with no tolerance.
        assertEquals(AppTheme.surfaceAlt(), drawnCentre(p, 0));
        int before = drawnCentre(p, 4);

        final List<Integer> adjusted = new ArrayList<>();
        // The listener is set after the photo is placed, so only the drag is recorded; a tap would
        // log -1, which makes a drag misread as a tap visible.
        p.setListener(new NineGridPreview.Listener() {
            @Override public void onSlotTapped(int cell) { adjusted.add(-1); }
            @Override public void onAdjusted(int cell) { adjusted.add(cell); }
        });
        // A 200 px drag to the right from cell 4's centre must produce exactly one onAdjusted(4)
        // and no tap.
        drag(p, cellCentre(p, 4, true), cellCentre(p, 4, false), 200, 0);
        assertEquals(List.of(4), adjusted);
        // Dragged right as far as it goes: the photo's left (red) half fills the cell.
        assertNotEquals(before, drawnCentre(p, 4));
        assertTrue(near(Color.RED, drawnCentre(p, 4)));

        tap(a, "清空照片");
        find(a, "已放 0 / 9 张");
    }

    @Test
    public void aVerticalDragOnAPlacedPhotoInsideTheScrollingPageShiftsItsCrop() throws Exception {
        Activity a = Robolectric.buildActivity(NineGridCardActivity.class).setup().get();
        NineGridPreview p = preview(a);
        ScrollView page = first(a.getWindow().getDecorView(), ScrollView.class);
        // The page must be able to scroll down; otherwise the later check that it did not scroll
        // would prove nothing.
        assertTrue(page.canScrollVertically(1));
        // A tall 200 × 400 photo makes the crop move vertically, with red on top.
        placePhoto(a, 4, Color.RED, Color.BLUE, 200, 400);
        int[] pageAt = new int[2], previewAt = new int[2];
        page.getLocationInWindow(pageAt);
        p.getLocationInWindow(previewAt);
        // The cell centre is converted into page coordinates by adding the preview's window offset
        // from the page, because the drag is sent to the ScrollView and so passes through the
        // page's touch handling first.
        float x = previewAt[0] - pageAt[0] + cellCentre(p, 4, true);
        float y = previewAt[1] - pageAt[1] + cellCentre(p, 4, false);
        drag(page, x, y, 0, 200);
        // Dragged down as far as it goes: the photo's top (red) half fills the cell, and the page stays.
        assertTrue(near(Color.RED, drawnCentre(p, 4)));
        assertEquals(0, page.getScrollY());
    }

    @Test
    public void exportAsksAboutEmptySlotsFillsThemAndSavesNineImagesInOrder() throws Exception {
        Activity a = Robolectric.buildActivity(NineGridCardActivity.class).setup().get();
        // Template 1 has five photo slots; filling two leaves the three empty slots that the
        // prompt counts.
        selectTemplate(a, 1);
        placePhoto(a, 0, Color.RED, Color.RED);
        placePhoto(a, 2, Color.BLUE, Color.BLUE);
        tap(a, "存到相册");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("还有 3 格空着", shadowOf(ask).getTitle().toString());
        // Choosing to fill cycles the placed photos into the empty slots, so the count reaches 5 /
        // 5 at once.
        tapDialogButton(ask, "循环填满");
        find(a, "已放 5 / 5 张");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 20000);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已保存 9 张图", shadowOf(done).getTitle().toString());

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
        // Nine images are saved even though the template has five photo slots: one image per grid
        // cell.
        assertEquals(9, inserts.size());
        // Slots 0, 2, 4, 6, 8 hold red, blue, then red, blue, red in turn; the odd cells are tiles.
        int[] expected = {Color.RED, 0xFFF2994A, Color.BLUE, 0xFF2D9CDB, Color.RED, 0xFF27AE60, Color.BLUE, 0xFF9B51E0, Color.RED};
        for (int k = 0; k < 9; k++) {
            ContentValues v = inserts.get(k).getContentValues();
            assertEquals("Pictures/奶糖小屋", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
            // Display names end in -1 to -9 in cell order, and the ids k + 1 read back match the
            // insert order.
            assertTrue(v.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith("-" + (k + 1) + ".jpg"));
            try (InputStream in = a.getContentResolver().openInputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(k + 1)))) {
                Bitmap img = BitmapFactory.decodeStream(in);
                // Each saved image is 1080 pixels square and is checked at its centre, (540, 540).
                assertEquals(1080, img.getWidth());
                assertEquals(1080, img.getHeight());
                assertTrue("cell " + k, near(expected[k], img.getPixel(540, 540)));
            }
        }

        tapDialogButton(done, "分享给好友");
        // The started activity wraps the send intent in EXTRA_INTENT, and that inner intent
        // carries all nine URIs.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(9, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void leavingWhileTheExportSavesShowsNoDialogAfterwards() throws Exception {
        Activity a = Robolectric.buildActivity(NineGridCardActivity.class).setup().get();
        // All nine slots of the default template are filled, so the export starts without the
        // empty-slot prompt.
        for (int k = 0; k < 9; k++) placePhoto(a, k, Color.GREEN, Color.GREEN);
        tap(a, "存到相册");
        // The export thread posts its outcome to the main thread once the nine are saved.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(9, shadowOf(a.getContentResolver()).getInsertStatements().size());
        // Backing out while that post is pending finishes the activity; running the post
        // afterwards must show no dialog at all.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        UiSupport.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareExportsOnceEvenWhenTappedTwice() throws Exception {
        Activity a = Robolectric.buildActivity(NineGridCardActivity.class).setup().get();
        for (int k = 0; k < 9; k++) placePhoto(a, k, Color.GREEN, Color.GREEN);
        // Clearing the started activities makes the share intent the next one to appear.
        shadowOf(a).clearNextStartedActivities();
        View share = find(a, "分享给好友");
        share.performClick();
        // The second click comes before the first export can finish, yet the test expects only
        // nine inserts, one progress toast and one share.
        share.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20000);
        assertEquals(9, shadowOf(a.getContentResolver()).getInsertStatements().size());
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first shared URI is row 1, the first image this export saved.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), uris.get(0));
        assertEquals(9, uris.size());
        assertEquals("正在生成 9 张图…", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
