package com.evveren.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evveren.card.domain.CardCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheCardsInCatalogOrderAndATapOpensEach() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<TextView> rows = new ArrayList<>();
        collectClickable(activity.getWindow().getDecorView(), rows);
        List<CardCatalog.Entry> entries = CardCatalog.all();
        assertEquals(entries.size(), rows.size());
        for (int i = 0; i < entries.size(); i++) {
            CardCatalog.Entry e = entries.get(i);
            assertEquals(e.emoji + "  " + e.title, rows.get(i).getText().toString());
            rows.get(i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(e.activity.getName(), started.getComponent().getClassName());
            // The card screen itself opens without error.
            ActivityController<?> card = Robolectric.buildActivity(e.activity, started).setup();
            card.pause().stop().destroy();
        }
    }

    static void collectClickable(View v, List<TextView> out) {
        if (v instanceof TextView && v.isClickable()) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectClickable(g.getChildAt(i), out);
        }
    }
}
