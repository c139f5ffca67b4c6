/*
 * Robolectric tests of ParticleBirthdayCardActivity's photo rows and its music preview. captions()
 * finds caption inputs by their hint, rows() climbs from each caption to its card and names the
 * photo by its centre colour, and tapInRow() clicks a labelled control in one row. All three
 * helpers depend on the row layout the activity builds. The music test records every MediaPlayer
 * created so it can tell a reused player from a new one.
 */
package com.evveren.card.cards.particle;

import static com.evveren.card.UiSupport.find;
import static com.evveren.card.UiSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evveren.card.UiSupport;
import com.evveren.card.domain.MusicLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParticleBirthdayCardActivityTest {

    /** The caption inputs, top to bottom, found by their hint. */
    private static List<EditText> captions(View v, List<EditText> out) {
        // String.valueOf turns a missing hint into "null", so EditTexts without a hint are skipped
        // rather than throwing.
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains("张的祝福语")) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) captions(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Each photo row as "colour name:caption", top to bottom. */
    private static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        for (EditText cap : captions(a.getWindow().getDecorView(), new ArrayList<>())) {
            // The card is the caption's grandparent, and its first child is the ImageView that
            // holds the photo.
            ViewGroup card = (ViewGroup) cap.getParent().getParent();
            Bitmap b = ((BitmapDrawable) ((ImageView) card.getChildAt(0)).getDrawable()).getBitmap();
            int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            // Only pure red, green or blue test images are used, so testing red and then green
            // against 200 and defaulting to blue is enough.
            String name = Color.red(c) > 200 ? "red" : Color.green(c) > 200 ? "green" : "blue";
            out.add(name + ":" + cap.getText());
        }
        return out;
    }

    private static void tapInRow(Activity a, int row, String label) {
        View card = captions(a.getWindow().getDecorView(), new ArrayList<>()).get(row);
        // The second child of the caption's parent holds the row's controls, and every control
        // whose text equals the label is clicked.
        ViewGroup ops = (ViewGroup) ((LinearLayout) card.getParent()).getChildAt(1);
        for (int i = 0; i < ops.getChildCount(); i++) {
            if (((android.widget.TextView) ops.getChildAt(i)).getText().toString().equals(label)) ops.getChildAt(i).performClick();
        }
        UiSupport.idle();
    }

    @Test
    public void captionsStayWithTheirPhotosThroughMovesAndDeletes() throws Exception {
        Activity a = Robolectric.buildActivity(ParticleBirthdayCardActivity.class).setup().get();
        tap(a, "＋ 添加照片");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        Intent result = new Intent();
        // The first 90 × 120 image creates the ClipData, and the other two are added as items.
        result.setClipData(ClipData.newRawUri("", UiSupport.image(a.getCacheDir(), "p0.jpg", colours[0], 90, 120)));
        for (int i = 1; i < 3; i++) result.getClipData().addItem(new ClipData.Item(UiSupport.image(a.getCacheDir(), "p" + i + ".jpg", colours[i], 90, 120)));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        UiSupport.idle();
        find(a, "已添加 3 张（与原版一致：5~10 张，上限 10）");
        String[] typed = {"红", "绿", "蓝"};
        List<EditText> inputs = captions(a.getWindow().getDecorView(), new ArrayList<>());
        for (int i = 0; i < 3; i++) inputs.get(i).setText(typed[i]);

        // Moving row 0 down swaps red and green, and each caption moves with its photo.
        tapInRow(a, 0, "↓");
        assertEquals(List.of("green:绿", "red:红", "blue:蓝"), rows(a));
        // Moving the last row up puts blue above red.
        tapInRow(a, 2, "↑");
        assertEquals(List.of("green:绿", "blue:蓝", "red:红"), rows(a));
        // Deleting the first row removes green together with its caption.
        tapInRow(a, 0, "✕ 删除");
        assertEquals(List.of("blue:蓝", "red:红"), rows(a));
    }

    @Test
    public void theHeaderNamesThePreselectedTrackAndAFinishedPreviewPlaysAgain() {
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener is set before the activity is built, so players.get(0) is the first
        // player the activity makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity a = Robolectric.buildActivity(ParticleBirthdayCardActivity.class).setup().get();
        find(a, "当前：" + MusicLibrary.nameOf(0));

        tap(a, "▶ 试听选中曲目");
        assertTrue(players.get(0).isPlaying());
        // Five seconds of main-looper time ends the first preview, and the next tap must create a
        // second player rather than restart the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(players.get(0).isPlaying());
        tap(a, "▶ 试听选中曲目");
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
    }
}
