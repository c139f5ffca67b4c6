/*
 * Stand-in host start (not a test): Robolectric plays the device. It launches the launcher, or with
 * -Dcard=N the N-th card of CardCatalog (0-based), prints the texts on its screen and writes a
 * screenshot PNG. Run it as README says: mvn -q test -Dtest=AppStart [-Dcard=N].
 */
package com.evveren.card.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evveren.card.MainActivity;
import com.evveren.card.domain.CardCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        int card = Integer.getInteger("card", -1);
        Class<? extends Activity> screen = card < 0 ? MainActivity.class : CardCatalog.all().get(card).activity;
        Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName());
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-" + screen.getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
