/*
 * Lists the greeting cards the app offers, each pairing a title and an emoji with the Activity
 * class that shows that card; all() is the one place that list is assembled.
 */
package com.evveren.card.domain;

import android.app.Activity;

import com.evveren.card.cards.birthday.BirthdayCardActivity;
import com.evveren.card.cards.ninegrid.NineGridCardActivity;
import com.evveren.card.cards.particle.ParticleBirthdayCardActivity;

import java.util.ArrayList;
import java.util.List;

/** 贺卡目录：每项对应一个卡片 Activity。 */
public final class CardCatalog {
    private CardCatalog() {
    }

    public static class Entry {
        public final String title;
        public final String emoji;
        public final Class<? extends Activity> activity;

        public Entry(String title, Class<? extends Activity> activity) {
            // Cards created without an emoji get the gift emoji by default.
            this(title, activity, "🎁");
        }

        public Entry(String title, Class<? extends Activity> activity, String emoji) {
            this.title = title;
            this.emoji = emoji;
            this.activity = activity;
        }
    }

    public static List<Entry> all() {
        // A new list is built on each call, so a caller that edits it does not change what later
        // callers receive.
        List<Entry> list = new ArrayList<Entry>();
        list.add(new Entry("生日贺卡", BirthdayCardActivity.class, "🎂"));
        list.add(new Entry("粒子生日贺卡", ParticleBirthdayCardActivity.class, "✨"));
        list.add(new Entry("九宫格贺卡", NineGridCardActivity.class, "🎠"));
        return list;
    }
}
