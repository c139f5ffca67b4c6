package com.evveren.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds views by their text, taps them and waits for worker threads, as a user would see it. */
public final class UiSupport {
    private UiSupport() {
    }

    /** Views whose text (or hint, while empty) contains part. */
    public static List<TextView> texts(View v, String part) {
        List<TextView> out = new ArrayList<>();
        collect(v, part, false, out);
        return out;
    }

    private static void collect(View v, String part, boolean ending, List<TextView> out) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint());
            if (ending ? s.endsWith(part) : s.contains(part)) out.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), part, ending, out);
        }
    }

    /** The first view whose text (or hint, while empty) ends with text, as a button label after its emoji. */
    public static TextView find(Activity a, String text) {
        List<TextView> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), text, true, all);
        if (all.isEmpty()) fail("no view shows " + text);
        return all.get(0);
    }

    public static void tap(Activity a, String part) {
        find(a, part).performClick();
        idle();
    }

    public static void tapDialogButton(AlertDialog d, String part) {
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.getText().toString().contains(part)) {
                b.performClick();
                idle();
                return;
            }
        }
        fail("no dialog button " + part);
    }

    /** The bitmaps that image views under v show, in layout order. */
    public static List<Bitmap> thumbnails(View v, List<Bitmap> out) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            out.add(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) thumbnails(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * On Android 9 a save to the gallery first asks for storage: taps the result dialog's save
     * button there, checks that nothing is written before the answer, grants it and checks the
     * one new gallery copy.
     */
    public static void saveOnAndroid9(Activity a, AlertDialog result) {
        int before = shadowOf(a.getContentResolver()).getInsertStatements().size();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            tapDialogButton(result, "保存到相册");
            assertEquals(before, shadowOf(a.getContentResolver()).getInsertStatements().size());
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals(before + 1, shadowOf(a.getContentResolver()).getInsertStatements().size());
        assertEquals("已保存到相册：电影/奶糖小屋", ShadowToast.getTextOfLatestToast());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that a worker thread posts back. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A solid-colour JPEG or PNG file, as a picked photo. */
    public static Uri image(File dir, String name, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        assertNotNull(f);
        return Uri.fromFile(f);
    }
}
