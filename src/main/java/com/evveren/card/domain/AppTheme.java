/*
 * Supplies a fixed light palette as opaque ARGB ints, plus two helpers that set up an Activity
 * window. apply colours the system bars and lets content draw beneath them. applyInsets then pads
 * the root view so content clears those bars, so call apply before applyInsets on the same screen.
 */
package com.evveren.card.domain;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/** 全局浅色主题：亮色主色调 + 沉浸式系统栏。 */
public final class AppTheme {
    public static final String PREFS = "app_settings";
    public static final String KEY_THEME = "theme";
    public static final String KEY_CONTACT = "contact";
    public static final String DEFAULT_CONTACT = "邮箱：support@mail.example";

    private AppTheme() {
    }

    public static int bg() {
        return 0xFFFAF7F6;
    }

    public static int surface() {
        return 0xFFFFFFFF;
    }

    public static int surfaceAlt() {
        return 0xFFF5EFEF;
    }

    public static int stroke() {
        return 0xFFE7DEDE;
    }

    public static int titleText() {
        return 0xFF4F3037;
    }

    public static int labelText() {
        return 0xFF4B4140;
    }

    public static int captionText() {
        return 0xFF77716F;
    }

    public static int brandText() {
        return 0xFF562F3A;
    }

    public static int buttonBg() {
        return 0xFFF0E7E8;
    }

    public static int accent() {
        return 0xFF8A4254;
    }

    public static int warn() {
        return 0xFFE0533D;
    }

    public static int ok() {
        return 0xFF2E9E63;
    }

    /**
     * Input fields share the card surface colour rather than having their own.
     */
    public static int inputBg() {
        return surface();
    }

    /** 沉浸式：系统栏着背景色 + 亮色底 + 深色系统图标 + 内容延伸到系统栏下。 */
    public static void apply(Activity activity) {
        Window w = activity.getWindow();
        View decor = w.getDecorView();
        decor.setBackgroundColor(bg());
        w.setStatusBarColor(bg());
        w.setNavigationBarColor(bg());
        // This flag is needed for the status and navigation bar colours set above to take effect.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // API 30 and up use setDecorFitsSystemWindows; older versions get the same edge-to-edge
        // layout through legacy visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
        } else {
            int vis = decor.getSystemUiVisibility();
            vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decor.setSystemUiVisibility(vis);
        }
        // Visibility is read again after the branch so the layout flags set above are kept when
        // the light-bar flags are OR-ed in; the light flags make bar icons dark on the pale
        // background.
        int light = decor.getSystemUiVisibility();
        light |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        light |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(light);
    }

    /** 给根布局加内边距，使内容避开状态栏/导航栏。 */
    public static void applyInsets(final View root, final int baseTop, final int baseBottom) {
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Padding is rebuilt from the fixed base values on every dispatch, so repeated
                // callbacks never stack; e.g. baseTop 16 with a 72 px status bar gives 88 top
                // padding, while left and right padding stay as they were.
                view.setPadding(view.getPaddingLeft(), baseTop + insets.getSystemWindowInsetTop(),
                        view.getPaddingRight(), baseBottom + insets.getSystemWindowInsetBottom());
                // Consuming the insets stops child views from padding for the same bars again.
                return insets.consumeSystemWindowInsets();
            }
        });
        // Forces a first dispatch so the padding applies without waiting for a layout change.
        root.requestApplyInsets();
    }
}
