/*
 * The launcher screen: lists every card from CardCatalog as one tappable row, and a tap opens that
 * card's Activity. Built in code like the card screens, with the same theme helpers.
 */
package com.evveren.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evveren.card.domain.AppContext;
import com.evveren.card.domain.AppTheme;
import com.evveren.card.domain.CardCatalog;

/** 首页：贺卡列表。 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.init(this);
        AppTheme.apply(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(AppTheme.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(24));
        scroll.addView(root);
        setContentView(scroll);
        AppTheme.applyInsets(scroll, 0, 0);

        TextView title = new TextView(this);
        title.setText("奶糖小屋");
        title.setTextSize(20);
        title.setTextColor(AppTheme.brandText());
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(10), 0, dp(16));
        root.addView(title);

        for (final CardCatalog.Entry entry : CardCatalog.all()) {
            TextView row = new TextView(this);
            row.setText(entry.emoji + "  " + entry.title);
            row.setTextSize(17);
            row.setTextColor(AppTheme.titleText());
            row.setPadding(dp(16), dp(18), dp(16), dp(18));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(AppTheme.surface());
            bg.setCornerRadius(dp(14));
            bg.setStroke(dp(1), AppTheme.stroke());
            row.setBackground(bg);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, entry.activity));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(10);
            root.addView(row, lp);
        }
    }

    private int dp(float n) {
        return (int) (n * getResources().getDisplayMetrics().density + 0.5f);
    }
}
